package com.garderex.userapp.account

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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

// The bank card jobs through the running app, signed in as seed user 1 (real name 张三) against the stub server.
@RunWith(AndroidJUnit4::class)
class BankCardJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication() as UserApp

    private fun launch(steps: () -> Unit) {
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
            ActivityScenario.launch<Activity>(intent).use { steps() }
        } finally {
            StubServer.stop()
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) + node.children.flatMap { texts(it) }

    private fun waitForText(text: String) = try {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("no \"$text\" among ${texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())}", e)
    }

    private fun click(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun type(tag: String, text: String) = compose.onAllNodes(hasTestTag(tag))[0].performTextInput(text)

    @Test
    fun aCardAddedInTheEditorStandsInCardManagement() = launch {
        click("我的")
        click("设置")
        click("卡包管理")
        waitForText("当前没有银行卡")
        click("新增卡片")
        // The form is filled once the editor has read the verified name; the add button then turns on.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasTestTag("settings_card_submit") and hasText("确认添加") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        type("settings_card_holder_input", "张三")
        type("settings_card_number_input", "6222021234567890")
        click("请选择开户银行")
        click("交通银行")
        click("请选择开户省份")
        click("广东省")
        click("请选择开户城市")
        click("深圳市")
        type("CARD_BANK_BRANCH", "南山支行")
        click("确认添加")
        waitForText("**** 7890")
        waitForText("交通银行")
    }
}
