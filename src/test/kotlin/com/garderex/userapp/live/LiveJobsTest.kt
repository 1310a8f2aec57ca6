package com.garderex.userapp.live

import android.media.MediaPlayer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.liveLikes
import com.garderex.stubserver.livePullUrl
import com.garderex.userapp.AppJobTest
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.ui.live.LiveFallbackPlayer
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// The live jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class LiveJobsTest : AppJobTest() {

    @Test
    fun aSeededRoomOpensFromTheListTakesAChatMessageAndCountsALike() = launch {
        click("直播")
        click("水贝源头直播")
        waitForText("说点什么…")
        // The message comes back over the room's chat socket under the sender's name; one sent while the room still
        // joins its chat may go unanswered, and is sent again as a viewer would.
        fun echoed() = compose.onAllNodesWithText("张三：今天金价多少").fetchSemanticsNodes().isNotEmpty()
        repeat(3) {
            if (echoed()) return@repeat
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("今天金价多少")
            click("发送")
            runCatching { compose.waitUntil(8_000) { echoed() } }
        }
        waitForText("张三：今天金价多少")
        click("点赞")
        // Hearts float up over the room at once.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("live_floating_like")).fetchSemanticsNodes().isNotEmpty() }
        // Taps are counted on the server in batches every two seconds.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); liveLikes(1) > 0 }
    }

    @Test
    fun aRoomsGoodsAreAddedToTheCartBoughtAndToppedUpInTheRoom() = launch {
        click("直播")
        click("水贝源头直播")
        click("商品")
        // 足金古法项链 is 10 g at ¥15.00/g labour, 足金素圈手镯 30 g at ¥10.00/g and ¥20.00, priced as money.
        waitForText("¥150.00")
        waitForText("¥320.00")
        tapInRoom("加购", "确定")
        click("确定")
        waitForText("添加购物车成功")
        // From the goods' detail sheet: bought with the default spec, the balance's 20 g gold covering its 10 g.
        click("商品")
        click("足金古法项链")
        click("立即购买")
        click("确定")
        waitForText("提交订单")
        waitForText("足金古法项链")
        Espresso.pressBack()
        // The bracelet's 30 g outweighs the balance: the shortfall is topped up through the material payment.
        click("商品")
        tapInRoom("购买", "余料不足 去买料", index = 1)
        click("余料不足 去买料")
        waitForText("补料确认")
        click("继续补料")
        // The material payment's gold bar fills the 10 g shortfall.
        waitForText("足金投资金条 10g")
        waitForText("20.000g + 10.000g = 30.000g")
    }

    /**
     * Taps the [index]th [text] in the room until [shows] appears: while the room still syncs its session or goods
     * after joining, a tap is refused with a hint to try again later, which goes by itself.
     */
    private fun tapInRoom(text: String, shows: String, index: Int = 0) {
        fun showing(s: String) = compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()
        repeat(5) {
            click(text, index)
            compose.waitUntil(15_000) { showing(shows) || showing("请稍后再试") }
            if (showing(shows)) return
            compose.waitUntil(15_000) { !showing("请稍后再试") }
        }
        waitForText(shows)
    }

    @Test
    fun aRoomCodeCopiedInTheRoomInvitesIntoItOnReturnToTheApp() = launch {
        click("直播")
        click("水贝源头直播")
        tapInRoom("分享", "复制口令")
        click("复制口令")
        click("关闭")
        // The app goes to the background and comes back, as MainActivity's onStop and onStart report.
        AppLifecycle.markBackground()
        compose.waitForIdle()
        AppLifecycle.markForeground()
        waitForText("李四邀请你观看：水贝源头直播")
        click("进入直播间")
        waitForText("说点什么…")
    }

    @Test
    fun aRoomSwipesUpToTheNextRoomAndDownBack() = launch {
        click("直播")
        click("水贝源头直播")
        waitForText("说点什么…")
        swipeRoom(up = true)
        // The next room, 铂金新品预告, is scheduled.
        waitForText("直播尚未开始")
        swipeRoom(up = false)
        waitForText("说点什么…")
    }

    /** Drags the room by half its height along its right edge, clear of the chat list. */
    private fun swipeRoom(up: Boolean) = compose.onRoot().performTouchInput {
        val (from, to) = if (up) height * 0.7f to height * 0.2f else height * 0.2f to height * 0.7f
        swipe(Offset(width * 0.9f, from), Offset(width * 0.9f, to), 300)
    }

    @Test
    fun aLivingRoomPlaysItsPullAddressThroughThePlayerStandIn() {
        val players = mutableListOf<ShadowMediaPlayer>()
        launch(before = {
            // Robolectric's MediaPlayer decodes nothing and plays only what a test describes: the room's pull address,
            // which answers a live playlist, as a stream that never ends and renders its first frame at once.
            val pull = livePullUrl(1)
            assertTrue(URL(pull).readText().startsWith("#EXTM3U"))
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(pull),
                ShadowMediaPlayer.MediaInfo(Int.MAX_VALUE, 0).apply { scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0) },
            )
            ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        }) {
            click("直播")
            click("水贝源头直播")
            waitForText("说点什么…")
            // The stand-in's player is started on the pull address, and with its first frame the room's spinner goes.
            compose.waitUntil(15_000) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                players.any { it.state == ShadowMediaPlayer.State.STARTED } &&
                    compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
            }
        }
    }

    @Test
    fun aStreamWhoseEveryAddressFailsOffersALabelledRetry() {
        var retried = false
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            // Nothing listens on port 1, so the only address fails and the failure overlay shows.
            scenario.onActivity {
                it.setContent { LiveFallbackPlayer(listOf("http://127.0.0.1:1/live.flv"), onPlaybackRetry = { retried = true }) }
            }
            compose.waitUntil(30_000) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                compose.onAllNodesWithText("直播加载失败", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("重试").performClick()
            assertTrue(retried)
        }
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
