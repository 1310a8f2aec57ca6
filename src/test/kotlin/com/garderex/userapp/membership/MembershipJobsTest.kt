package com.garderex.userapp.membership

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.userapp.UserApp
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.platform.AndroidKeyStoreStandIn
import com.garderex.userapp.domain.model.Session
import java.math.BigDecimal
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

// The membership jobs through the running app, signed in as seed user 1 (level 1, no SVIP) against the stub server.
@RunWith(AndroidJUnit4::class)
class MembershipJobsTest {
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

    private fun click(text: String) {
        waitForText(text, substring = false)
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Brings a row of the page's list into view. */
    private fun scrollTo(text: String) {
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true))
        waitForText(text)
    }

    @Test
    fun theMembershipPageShowsTheLevelsAndOffersSvipAtTheShopPrice() = launch(null) {
        click("我的")
        click("会员中心")
        waitForText("张三")
        scrollTo("Lv.3  成长值 800  买料优惠 ¥3.00/克")
        scrollTo("升级SVIP")
        click("升级SVIP")
        waitForText("SVIP会员购买")
        waitForText("立即购买 ¥298/年")
    }

    @Test
    fun anSvipPurchaseStaysUnpaidUntilTheProviderConfirmsIt() = launch(null) {
        click("我的")
        click("会员中心")
        scrollTo("升级SVIP")
        click("升级SVIP")
        click("立即购买 ¥298/年")
        click("确认支付")
        compose.waitUntil(15_000) { StubServer.state.payments.values.any { it.channel == "alipay" } }
        val payment = StubServer.state.payments.values.single { it.channel == "alipay" }
        assertEquals(0, payment.amount.compareTo(BigDecimal("298")))
        // No Alipay app pays here: the order stays unpaid and the user is no member.
        assertFalse(payment.paid)
        assertFalse(StubServer.state.user(1)!!.svip)
        waitForText("SVIP会员购买")
        // The provider's callback grants a year.
        assertTrue(StubServer.markPaid(payment.orderNo))
        assertTrue(StubServer.state.user(1)!!.svip)
        assertTrue(StubServer.state.user(1)!!.svipExpireTime!!.startsWith(LocalDate.now().plusYears(1).toString()))
    }
}
