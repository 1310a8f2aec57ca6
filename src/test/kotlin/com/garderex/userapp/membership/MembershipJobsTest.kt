package com.garderex.userapp.membership

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.CHINA
import com.garderex.stubserver.StubServer
import com.garderex.userapp.AppJobTest
import java.math.BigDecimal
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// The membership jobs through the running app, signed in as seed user 1 (level 1, no SVIP) against the stub server.
@RunWith(AndroidJUnit4::class)
class MembershipJobsTest : AppJobTest() {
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
        assertTrue(StubServer.state.user(1)!!.svipExpireTime!!.startsWith(LocalDate.now(CHINA).plusYears(1).toString()))
    }
}
