package com.garderex.userapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.garderex.stubserver.StubServer
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.platform.AndroidKeyStoreStandIn
import com.garderex.userapp.core.privacy.PrivacyConsentStore
import com.garderex.userapp.domain.model.Session
import org.junit.Rule
import org.robolectric.RuntimeEnvironment

/** The job tests' way through the running app: a seed user signed in against the stub server, then the app's launcher. */
abstract class AppJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Under the compose rule a screen's coroutine resumes on the thread its network call returned on, where the app's
     * main dispatcher would have brought it back to the main thread; the lifecycle then takes that thread as the main one.
     */
    private val mainThread = object : TaskExecutor() {
        override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        override fun postToMainThread(runnable: Runnable) = runnable.run()
        override fun isMainThread() = true
    }

    val app get() = RuntimeEnvironment.getApplication() as UserApp

    /**
     * Starts the launcher activity (with [link] as its deep link) signed in as [userId], the privacy policy agreed to;
     * [before] runs once the server is up.
     */
    fun launch(link: String? = null, userId: Long = 1, before: () -> Unit = {}, steps: () -> Unit) {
        StubServer.start()
        try {
            ApiConfig.configureForBuildMode("dev")
            check(ApiConfig.selectEnvironment(ApiEnvironment.GO_USB))
            AndroidKeyStoreStandIn.install()
            ArchTaskExecutor.getInstance().setDelegate(mainThread)
            val user = StubServer.state.user(userId)!!
            app.sharedModule.sessionDao.saveSession(
                Session(token = StubServer.state.openSession(user).token, userId = userId, nickName = user.nickname, phone = user.phone),
            )
            PrivacyConsentStore(app.sharedModule.keyValueStorage).accept()
            before()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            link?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
            ActivityScenario.launch<Activity>(intent).use { steps() }
        } finally {
            ArchTaskExecutor.getInstance().setDelegate(null)
            StubServer.stop()
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) + node.children.flatMap { texts(it) }

    fun waitForText(text: String, substring: Boolean = true) = try {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("no \"$text\" among ${texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())}", e)
    }

    /**
     * Clicks the [index]th node showing just [text], brought into view first. The click goes through semantics:
     * popups are windows of their own, which performClick misses under Robolectric.
     */
    fun click(text: String, index: Int = 0) {
        waitForText(text, substring = false)
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * On the gold-bar pay page: goes on to payment (the first 下一步 prices the checkout, a later one, once it is priced,
     * moves on), agrees, and pays from the balance with the pay password 123456.
     */
    fun payGoldBarCheckoutFromBalance() {
        while (compose.onAllNodesWithText("支付方式").fetchSemanticsNodes().isEmpty()) { click("下一步"); Thread.sleep(500) }
        click("☐")
        click("立即支付")
        waitForText("请输入支付密码")
        "123456".forEach { click(it.toString(), compose.onAllNodesWithText(it.toString()).fetchSemanticsNodes().size - 1) }
    }

    /** On a product's page: adds it to the cart with its default choice, opens the cart and ticks the line of [name]. */
    fun addToCartAndTick(name: String) {
        click("加入购物车")
        click("确定")
        click("购物车")
        waitForText(name)
        compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
    }
}
