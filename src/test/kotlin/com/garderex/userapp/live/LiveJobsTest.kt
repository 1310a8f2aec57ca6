package com.garderex.userapp.live

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.liveLikes
import com.garderex.userapp.AppJobTest
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

// The live jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class LiveJobsTest : AppJobTest() {

    @Test
    fun aSeededRoomOpensFromTheListTakesAChatMessageAndCountsALike() = launch {
        click("直播")
        click("水贝源头直播")
        waitForText("说点什么…")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("今天金价多少")
        click("发送")
        // The message comes back over the room's chat socket under the sender's name.
        waitForText("张三：今天金价多少")
        click("点赞")
        // Taps are counted on the server in batches every two seconds.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); liveLikes(1) > 0 }
    }

    @Test
    fun anAnchorsPageOpensTheirLiveActivity() = launch("shuibei://user/2") {
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("user_personal_live_activity")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasTestTag("user_personal_live_activity"))[0].performClick()
        waitForText("直播预告")
        waitForText("水贝源头直播")
    }

    @Test
    fun theLiveLoginFollowsTheAppLogin() = launch(userId = 2) {
        // The app token is exchanged at login/eb before any live page is opened.
        compose.waitUntil(15_000) { 2L in StubServer.state.liveTokens.values }
        // The anchor's live identity then shows on the mine tab.
        click("我的")
        waitForText("主播中心")
    }
}
