package com.garderex.userapp.goldbar

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.stubserver.wallet
import com.garderex.userapp.AppJobTest
import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.domain.repository.GoldBarOrderSubmitParams
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith

// The gold-bar, lock-price and market jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class GoldBarJobsTest : AppJobTest() {
    @Test
    fun aBarIsOpenedFromTheListAtTheLiveQuote() = launch(null) {
        click("实时金价")
        click("立即抢购")
        click("足金投资金条 10g")
        // The detail is priced at the live quote.
        waitForText("¥6203.00")
        waitForText("克重 10.0g · 工费 8.0元/g")
    }

    @Test
    fun aLockedOrderOpensItsVoucherPageBeforeItsExpiry() = launch(null, before = {
        // The lock is created as the lock-price page creates it: on the server, and kept locally with its expiry.
        val locked = runBlocking { app.sharedModule.lockPriceRepository.createOrder(1, Weight.ofGramsRoundDown("2")) }
        check(locked is ApiResult.Success && locked.data.expiryAtMs > System.currentTimeMillis())
    }) {
        click("我的")
        click("我的订单")
        waitForText("定制订单")
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("补料订单"))
        click("补料订单")
        click("克重:2.00g")
        waitForText("锁价单号：LP")
        // The voucher page counts down to the lock's expiry.
        waitForText("锁定金额：1240.60 元")
        waitForText("剩余 00:1")
    }

    @Test
    fun theBoardShowsLiveQuotes() = launch(null) {
        click("实时金价")
        waitForText("回购价")
        waitForText("620.30")
        // The day's chart is drawn from the server's bars of the same quote.
        val chart = hasContentDescription("分时走势，最新销售价 620.30 元/克")
        compose.waitUntil(15_000) { compose.onAllNodes(chart).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theBoardShowsTheRecyclePriceToTheFen() = launch(null) {
        click("实时金价")
        waitForText("回购价")
        // Gold's final recycle price in the seed is 606.80.
        waitForText("606.80")
    }

    @Test
    fun aPaidBarOrderOpensFromTheGoldBarOrders() = launch(null, before = {
        // Bought as the pay-order page buys it: the checkout is locked, then paid from the balance.
        StubServer.state.user(1)!!.nowMoney = "10000.00"
        val orderNo = runBlocking {
            val locked = app.sharedModule.goldBarOrderListRepository.lockForPayment(
                GoldBarCheckoutRequest("t1", productId = 1, quantity = 1, cartIds = null, deliveryType = 3, expressType = null, payType = "yue"),
            )
            val no = (locked as ApiResult.Success).data.orderNo
            check(app.sharedModule.goldBarTransferPayRepository.submitOrder(GoldBarOrderSubmitParams(no, 3, "yue", "")) is ApiResult.Success)
            no
        }
        check(orderNo.isNotBlank())
    }) {
        click("我的")
        click("我的订单")
        waitForText("定制订单")
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("金条订单"))
        click("金条订单")
        click("足金投资金条 10g")
        waitForText("金条订单详情")
        waitForText("存料加工")
        waitForText("¥6203.00")
        // Back in the order centre, the gold-bar orders are still the tab shown.
        Espresso.pressBack()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("金条订单详情").fetchSemanticsNodes().isEmpty() }
        waitForText("足金投资金条 10g")
    }

    /** The carousel turns to the 锁价交易 banner, which opens the lock-price page; 1 g of gold is locked there. */
    private fun lockOneGramFromTheHomeBanner() {
        val banner = hasContentDescription("锁价交易")
        compose.waitUntil(15_000) { compose.onAllNodes(banner).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(banner)[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForText("¥620.30/g")
        compose.onNode(hasSetTextAction()).performTextInput("1")
        click("创建锁价单")
    }

    @Test
    fun aPriceLockedFromTheHomeBannerIsPaidFromTheBalanceOnItsVoucherPage() = launch(null) {
        lockOneGramFromTheHomeBanner()
        waitForText("单号：LP")
        Espresso.pressBack()
        click("我的")
        click("我的订单")
        waitForText("定制订单")
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("补料订单"))
        click("补料订单")
        click("克重:1.00g")
        waitForText("锁定金额：620.30 元")
        compose.onNode(isToggleable()).performClick()
        click("确认支付")
        waitForText("补料成功")
        // The lock is settled: back on the order list it shows as done, and the balance paid for it.
        waitForText("已完成")
        check(StubServer.state.user(1)!!.nowMoney == "379.70")
    }

    @Test
    fun aLockedPriceCountsDownOnTheLockPricePage() = launch(null) {
        lockOneGramFromTheHomeBanner()
        waitForText("剩余：")
        fun left() = compose.onAllNodesWithText("剩余：", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        val shown = left()
        // The time left goes on falling while the page stays open.
        compose.waitUntil(5_000) { left().let { it.isNotEmpty() && it != shown } }
    }

    @Test
    fun theCustomerServicesShortcutOpensTheInstantGoldOrders() = launch(null, before = {
        // A 1g buy-gold-instant order, left unpaid at Alipay; the presale agent's shortcut card to the orders is the seed's.
        check(runBlocking { app.sharedModule.goldBarPayRepository.createInstantPayOrder(mapOf("metalType" to "1", "weight" to "1")) } is ApiResult.Success)
    }) {
        click("我的")
        click("联系客服")
        click("售前客服")
        click("点击前往")
        waitForText("买料订单")
        waitForText("黄金 1.000g · 单价 620.30")
        waitForText("金额 ¥620.30 · 支付宝")
        waitForText("待支付")
    }

    @Test
    fun aFlashSaleShortOfGoldTopsUpItsMaterialFromTheBalance() = launch("shuibei://flash-sale/301", before = {
        // No gold in the vault: the 1g pendant needs a top-up first, paid from the balance.
        wallet.addMetal(1, 1, wallet.metal(1, 1).negate())
        account.payPasswords[1L] = "123456"
        StubServer.state.user(1)!!.nowMoney = "10000.00"
    }) {
        click("立即购买")
        // The sheet's button is a popup's; it is found by its text and click action.
        val buyMaterial = hasText("余料不足 无法兑换") and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(buyMaterial).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(buyMaterial)[0].performSemanticsAction(SemanticsActions.OnClick)
        click("继续补料")
        // The top-up is the smallest gold bar, stored into the vault.
        waitForText("0.000g + 10.000g = 10.000g")
        payGoldBarCheckoutFromBalance()
        // Paid: the gold-bar orders show the top-up done, and the vault holds its 10g.
        waitForText("已完成")
        check(wallet.metal(1, 1).compareTo(java.math.BigDecimal.TEN) == 0)
        // Back from the gold-bar orders is the flash sale, not the paid checkout.
        Espresso.pressBack()
        waitForText("立即购买")
        check(compose.onAllNodesWithText("下一步").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aBarBoughtOnItsDetailIsPaidFromTheBalance() = launch(null, before = {
        account.payPasswords[1L] = "123456"
        StubServer.state.user(1)!!.nowMoney = "10000.00"
    }) {
        click("实时金价")
        click("立即抢购")
        click("足金投资金条 10g")
        waitForText("¥6203.00")
        click("立即购买")
        payGoldBarCheckoutFromBalance()
        waitForText("支付成功")
        waitForText("6203.00")
        check(StubServer.state.user(1)!!.nowMoney == "3797.00")
    }
}
