package com.garderex.userapp.account

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.findViewTreeCompositionContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.userapp.AppJobTest
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.platform.AndroidImagePickerBridge
import com.garderex.userapp.core.privacy.PrivacyConsentStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// The account and settings jobs through the running app against the stub server.
@RunWith(AndroidJUnit4::class)
class AccountJobsTest : AppJobTest() {
    // The privacy consent of the current version stands, as after a first start.
    /** The editable field tagged [tag], or standing inside the node tagged so. */
    private fun field(tag: String) = hasSetTextAction() and (hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag)))

    private fun type(tag: String, text: String) = compose.onAllNodes(field(tag))[0].performTextInput(text)

    /** Types into the [index]th editable field on screen (the settings forms' fields carry no tags). */
    private fun typeInField(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    @Test
    fun aPrivatePageOpenedSignedOutOpensAfterAPasswordLogin() = launch(before = { app.sharedModule.sessionDao.clearSession() }) {
        click("我的")
        click("设置")
        click("密码登录")
        type("login_account", "13800000001")
        type("login_password", "123456")
        compose.onAllNodes(hasTestTag("login_submit"))[0].performSemanticsAction(SemanticsActions.OnClick)
        // The agreement is asked for first; one tap on 同意并继续 carries on with the login. On a device the screen's state
        // shows the agreement only after the tap's frame; the compose rule's own taps would hand it over at once, so this
        // tap is made within a frame of the app's composition, which holds the screen's coroutines back until it ends.
        waitForText("同意并继续")
        val agree = compose.onAllNodesWithText("同意并继续")[0].fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        val content = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
            .requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        CoroutineScope(content.findViewTreeCompositionContext()!!.effectCoroutineContext).launch { withFrameNanos { agree() } }
        waitForText("退出登录")
        assertEquals(1L, runBlocking { app.sharedModule.sessionDao.getSession() }?.userId)
    }

    @Test
    fun aLoginAskedForByTheContentFeedReturnsToTheFeed() = launch(before = { app.sharedModule.sessionDao.clearSession() }) {
        click("内容")
        waitForText("古法金怎么挑")
        compose.onAllNodes(SemanticsMatcher("likes") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "点赞" })[0]
            .performSemanticsAction(SemanticsActions.OnClick)
        click("密码登录")
        type("login_account", "13800000001")
        type("login_password", "123456")
        compose.onAllNodes(hasTestTag("login_submit"))[0].performSemanticsAction(SemanticsActions.OnClick)
        click("同意并继续")
        // The login came from the feed itself, so it returns there rather than opening the login page again.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("login_screen")).fetchSemanticsNodes().isEmpty() }
        waitForText("古法金怎么挑")
    }

    @Test
    fun aRevokedTokenShowsTheSessionExpiredPage() = launch {
        click("我的")
        click("设置")
        waitForText("退出登录")
        StubServer.state.sessions.clear()
        click("地址管理")
        waitForText("请重新登录，以保护您的账户安全")
        click("重新登录")
        waitForText("验证码登录")
    }

    @Test
    fun aNewNicknameStandsOnTheMineTab() = launch {
        click("我的")
        waitForText("张三")
        click("个人资料")
        // The field is filled once the profile has loaded.
        compose.waitUntil(15_000) { compose.onAllNodes(field("profile_nickname") and hasText("张三")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(field("profile_nickname"))[0].performTextReplacement("金掌柜")
        click("保存")
        compose.waitUntil(15_000) { StubServer.state.user(1)!!.nickname == "金掌柜" }
        compose.onAllNodes(hasContentDescription("返回"))[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForText("我的钱包")
        waitForText("金掌柜")
    }

    @Test
    fun theLoginAndPayPasswordsAreChanged() = launch {
        click("我的")
        click("设置")
        click("修改密码")
        waitForText("138****0001")
        click("获取验证码")
        compose.waitUntil(15_000) { StubServer.state.codes["13800000001"] != null }
        typeInField(0, StubServer.state.codes["13800000001"]!!.code)
        typeInField(1, "abc123")
        typeInField(2, "abc123")
        click("确认修改")
        // A changed password closes the page.
        waitForText("退出登录")
        assertEquals("abc123", StubServer.state.user(1)!!.password)
        click("修改密码")
        click("支付密码")
        typeInField(0, "654321")
        typeInField(1, "654321")
        click("确认修改")
        waitForText("退出登录")
        assertEquals("654321", account.payPasswords[1L])
    }

    @Test
    fun logoutLeavesTheAppSignedOut() = launch {
        click("我的")
        click("设置")
        click("退出登录")
        click("确定")
        // Signed out, the app is back on the home page; a private page then asks for login.
        click("我的")
        click("设置")
        waitForText("验证码登录")
        assertNull(runBlocking { app.sharedModule.sessionDao.getSession() })
    }

    @Test
    fun anAddressAddedThroughTheFormIsListed() = launch {
        click("我的")
        click("设置")
        click("地址管理")
        click("添加新地址")
        type("address_name_input", "王五")
        type("address_phone_input", "13900000005")
        click("省，市，区")
        // The region sheet opens on the first region; its 保存 takes it.
        waitForText("深圳市")
        click("保存", index = 1)
        waitForText("广东省 深圳市 罗湖区")
        type("address_detail_input", "科技园一路 8 号")
        click("保存")
        // The form closes on the saved address, which then stands in the list.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("address_form_card")).fetchSemanticsNodes().isEmpty() }
        waitForText("王五")
        waitForText("科技园一路 8 号")
    }

    @Test
    fun realNameDataIsSubmittedForReview() = launch("shuibei://article/1", userId = 2) {
        // An unverified user who comments is sent to real-name verification.
        waitForText("古法金怎么挑")
        compose.onAllNodes(hasTestTag("article_comment_input"))[0].performTextInput("好看")
        click("发送")
        waitForText("实名认证")
        // The system picker answers with a photo of the card, one side at a time.
        val image = File.createTempFile("idcard", ".jpg").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        for (side in listOf("人像面", "国徽面")) {
            click("上传身份证$side")
            compose.waitForIdle()
            AndroidImagePickerBridge.onResult(Uri.fromFile(image))
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(side)).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.onAllNodes(hasSetTextAction() and isEnabled())[0].performTextInput("李四")
        compose.onAllNodes(hasSetTextAction() and isEnabled())[1].performTextInput("440301199001011234")
        click("提交认证")
        waitForText("认证审核中")
    }

    @Test
    fun aBlockedUserIsListedAndUnblocked() = launch(before = { app.sharedModule.contentSafetyRepository().blockUser(1, 2, "李四") }) {
        click("我的")
        click("设置")
        click("已屏蔽用户")
        waitForText("李四")
        click("解除屏蔽")
        // The dialog asks once more; its confirm button carries the same words as its title.
        compose.onAllNodes(hasText("解除屏蔽") and hasClickAction()).fetchSemanticsNodes().size.let { clickable ->
            compose.onAllNodes(hasText("解除屏蔽") and hasClickAction())[clickable - 1].performSemanticsAction(SemanticsActions.OnClick)
        }
        waitForText("您暂时没有屏蔽任何用户")
    }

    @Test
    fun theMerchantCentreOpensInTheEmbeddedWebPage() = launch(userId = 2) {
        click("我的")
        click("商家中心")
        // The page's title stands in its top bar above the web view, which loads the centre's address.
        compose.waitUntil(15_000) { webViews().isNotEmpty() }
        waitForText("商家中心")
        var loaded: String? = null
        compose.waitUntil(15_000) {
            loaded = webViews().firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl }
            loaded != null
        }
        assertEquals("http://127.0.0.1:3001/merchant?uid=2", loaded)
    }

    @Test
    fun aboutUsOpensFromSettingsBelowTheVersion() = launch {
        click("我的")
        click("设置")
        waitForText("版本号：")
        click("关于我们")
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("settings_about_image")).fetchSemanticsNodes().isNotEmpty() }
    }

    // A build that may switch servers opens the internal debug page from the version label; a switch signs out to login.
    @Test
    fun theInternalDebugPageSwitchesTheServerAndSignsOut() = launch {
        openInternalDebug()
        click("切换服务器")
        click("○ 自定义地址")
        type("internal_debug_custom", "http://127.0.0.1:18081")
        click("切换")
        waitForText("密码登录")
        assertEquals("http://127.0.0.1:18081", ApiConfig.customDomain.value)
        assertNull(runBlocking { app.sharedModule.sessionDao.getSession() })
    }

    @Test
    fun performanceDiagnosticsShowTheAppsReadings() = launch {
        openInternalDebug()
        click("性能诊断")
        waitForText("文件缓存：")
        click("帧率采样")
        waitForText(" fps，")
    }

    @Test
    fun theCapabilityTestProbesThePaymentBridge() = launch {
        openInternalDebug()
        click("能力测试")
        click("支付能力")
        waitForText("SDK 桥接正常，未安装支付宝客户端")
    }

    // The UI adaptation page shows its preview; the screen keeps what is typed and opens the dialog.
    @Test
    fun theUiAdaptationTestShowsItsPreview() = launch {
        openInternalDebug()
        click("UI 适配测试")
        waitForText("标准标题栏")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("键盘测试")
        waitForText("键盘测试")
        click("打开弹窗")
        waitForText("弹窗宽度与键盘")
    }

    // A first start asks for the privacy consent; agreeing stores it and opens the main screen.
    @Test
    fun aFreshStartAsksForPrivacyConsentAndAgreeingOpensTheApp() = launch(before = { consent().clearConsent() }) {
        click("同意并接受")
        waitForText("我的")
        assertTrue(consent().isAccepted())
    }

    // Declining twice keeps the app closed behind the explanation page; reading again offers the consent anew.
    @Test
    fun decliningThePrivacyConsentKeepsTheAppFromStarting() = launch(before = { consent().clearConsent() }) {
        click("暂不同意")
        click("暂不使用")
        waitForText("需要同意后才能使用")
        assertTrue(compose.onAllNodesWithText("我的").fetchSemanticsNodes().isEmpty())
        assertFalse(consent().isAccepted())
        click("重新阅读并选择")
        waitForText("同意并接受")
    }

    private fun consent() = PrivacyConsentStore(app.sharedModule.keyValueStorage)

    private fun openInternalDebug() {
        click("我的")
        click("设置")
        waitForText("版本号：")
        compose.onAllNodesWithText("版本号：", substring = true)[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForText("内部调试")
    }

    private fun webViews(): List<WebView> {
        val found = mutableListOf<WebView>()
        fun walk(view: View) {
            if (view is WebView) found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).forEach { walk(it.window.decorView) }
        return found
    }
}
