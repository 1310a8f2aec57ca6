package com.garderex.userapp.order

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.userapp.UserApp
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.platform.AndroidKeyStoreStandIn
import com.garderex.userapp.domain.model.Session
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

// The shopping jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class ShopJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication() as UserApp

    private fun launch(link: String?, steps: () -> Unit) {
        StubServer.start()
        try {
            ApiConfig.configureForBuildMode("dev")
            check(ApiConfig.selectEnvironment(ApiEnvironment.GO_USB))
            AndroidKeyStoreStandIn.install()
            val user = StubServer.state.user(1)!!
            app.sharedModule.sessionDao.saveSession(
                Session(token = StubServer.state.openSession(user).token, userId = 1, nickName = user.nickname, phone = user.phone),
            )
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

    // Popups are windows of their own, which performClick misses under Robolectric: the click goes through semantics.
    private fun click(text: String, index: Int = 0) {
        waitForText(text, substring = false)
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aProductIsAddedToTheCartAndOrderedFromIt() = launch("shuibei://product/4") {
        account.payPasswords[1L] = "123456"
        click("加入购物车")
        click("确定")
        click("购物车")
        waitForText("足金转运珠")
        compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        click("结算")
        waitForText("提交订单")
        click("已阅读并同意 ")
        click("立即结算")
        // Paid from the balance of ¥1000.00 with the pay password.
        "123456".forEach { click(it.toString()) }
        waitForText("支付结果")
        waitForText("查看订单")
    }
}
