package com.garderex.userapp.article

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.userapp.UserApp
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.platform.AndroidKeyStoreStandIn
import com.garderex.userapp.domain.model.Session
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

// The article jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class ArticleJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication() as UserApp

    private fun launch(link: String?, before: () -> Unit = {}, steps: () -> Unit) {
        StubServer.start()
        try {
            ApiConfig.configureForBuildMode("dev")
            check(ApiConfig.selectEnvironment(ApiEnvironment.GO_USB))
            AndroidKeyStoreStandIn.install()
            val user = StubServer.state.user(1)!!
            app.sharedModule.sessionDao.saveSession(
                Session(token = StubServer.state.openSession(user).token, userId = 1, nickName = user.nickname, phone = user.phone),
            )
            before()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            link?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
            ActivityScenario.launch<Activity>(intent).use { steps() }
        } finally {
            StubServer.stop()
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) + node.children.flatMap { texts(it) }

    private fun waitForText(text: String, substring: Boolean = true) = try {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("no \"$text\" among ${texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())}", e)
    }

    private fun click(text: String) {
        waitForText(text, substring = false)
        compose.onAllNodesWithText(text)[0].performClick()
    }

    @Test
    fun aUserPageShowsTheAuthorAndFollowsThem() = launch("shuibei://user/2") {
        waitForText("李四")
        compose.onAllNodes(hasTestTag("user_personal_follow"))[0].performClick()
        waitForText("已关注")
    }
}
