package com.garderex.userapp.order

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.DepositOrder
import com.garderex.stubserver.FlashOrder
import com.garderex.stubserver.FlashPreOrder
import com.garderex.stubserver.ItemAfterSale
import com.garderex.stubserver.MallOrder
import com.garderex.stubserver.PreOrderItem
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.stubserver.createPreOrder
import com.garderex.stubserver.groupBuy
import com.garderex.stubserver.money
import com.garderex.stubserver.orderBook
import com.garderex.stubserver.quoteState
import com.garderex.stubserver.str
import com.garderex.stubserver.wallet
import com.garderex.userapp.AppJobTest
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// The order, after-sale and coupon jobs through the running app, signed in as seed user 1 (¥1000 balance) against the stub server.
@RunWith(AndroidJUnit4::class)
class OrderJobsTest : AppJobTest() {
    /**
     * A mall order of seed user 1 for one [productId], put into the stub's order book as its order/create would (the
     * app's own calls would carry the token of an earlier test before the app starts); paid from the balance as asked.
     */
    private fun mallOrder(productId: Long = 51, paid: Boolean = false): String {
        val state = StubServer.state
        val user = state.user(1)!!
        val pre = state.orderBook.preOrders.remove(state.createPreOrder(user, 0, listOf(PreOrderItem(productId, 1)))!!)!!
        val total = pre.lines.fold(BigDecimal.ZERO) { sum, line -> sum + line.total }
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val order = MallOrder(
            state.nextId(), "SO${state.nextId()}", 1, 0, pre.lines, "张三", "13800000001", "广东省深圳市罗湖区东门北路 1 号",
            total, BigDecimal.ZERO, BigDecimal.ZERO, null, "yue", now,
        )
        if (paid) {
            user.nowMoney = (money(user.nowMoney) - total).toPlainString()
            order.paid = true; order.payType = "yue"; order.payTime = now
        }
        state.orderBook.orders += order
        return order.orderNo
    }

    private fun waitForCount(text: String, count: Int) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size >= count }

    // From 我的 to the pay-password sheet of the unpaid order, paying from the balance.
    private fun openTheBalancePasswordSheet() {
        click("我的")
        click("我的订单")
        click("立即支付")
        click("余额支付")
        click("确认支付")
        waitForText("请输入支付密码")
    }

    // The keypad's keys are the last of their digits on screen (the order-type tab shows a count).
    private fun typeThePayPassword() =
        "123456".forEach { click(it.toString(), compose.onAllNodesWithText(it.toString()).fetchSemanticsNodes().size - 1) }

    @Test
    fun anUnpaidOrderIsPaidFromTheBalanceInTheOrderCenter() = launch(before = { mallOrder(productId = 1); account.payPasswords[1L] = "123456" }) {
        openTheBalancePasswordSheet()
        typeThePayPassword()
        waitForText("支付成功")
        // The paid order now shows as to ship, beside the 待发货 tab.
        waitForCount("待发货", 2)
        // Its 10 g 足金古法项链 is priced by its labour: the gold left the balance, with a stock record.
        assertEquals(0, wallet.metal(1, 1).compareTo(BigDecimal("10")))
        assertTrue(wallet.metalRecords.any { it.str("title") == "商城订单" && it.str("pm") == "0" })
    }

    // Closing the pay-password sheet by a tap on its scrim, then opening it again, still takes the password.
    @Test
    fun anUnpaidOrderIsPaidFromTheBalanceAfterThePasswordSheetWasClosedOnce() = launch(before = { mallOrder(productId = 1); account.payPasswords[1L] = "123456" }) {
        openTheBalancePasswordSheet()
        // A tap just above the sheet's panel falls on its scrim; the payment methods then show again.
        val panel = compose.onNodeWithText("请输入支付密码").fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput { click(Offset(panel.center.x, panel.top - 20f)) }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("请输入支付密码").fetchSemanticsNodes().isEmpty() }
        click("余额支付")
        click("确认支付")
        waitForText("请输入支付密码")
        typeThePayPassword()
        waitForText("支付成功")
        waitForCount("待发货", 2)
    }

    @Test
    fun anUnpaidOrderIsCancelled() = launch("shuibei://order", before = { mallOrder() }) {
        waitForText("纯银书签")
        click("取消订单")
        // The order's detail opens on its new status, beside the 已取消 tab.
        waitForText("订单编号")
        waitForCount("已取消", 2)
    }

    // The seed's shipped order (SO202612150001, 顺丰 SF1002003) is the only one with a 查看详情 button.
    @Test
    fun aShippedOrderIsReceived() = launch("shuibei://order") {
        click("查看详情")
        click("确认收货")
        waitForText("确认收货成功")
    }

    @Test
    fun aShippedOrderIsTracked() = launch("shuibei://order") {
        click("查看详情")
        click("查看物流")
        waitForText("物流详情")
        waitForText("顺丰速运揽收")
    }

    @Test
    fun aPaidFlashSaleOrderIsShownOnTheFlashOrdersPage() = launch("shuibei://order", before = {
        val spec = groupBuy.flashSpecs.first()
        val pre = FlashPreOrder("SK1", 1, spec, 1, Long.MAX_VALUE).apply { addressId = 1 }
        groupBuy.flashOrders += FlashOrder(StubServer.state.nextId(), "SKO1", 1, pre, spec.weight * spec.price, "").apply { status = 1 }
    }) {
        click("秒杀订单")
        click("足金福字吊坠")
        waitForText("闪购订单")
        click("足金福字吊坠")
        waitForText("SKO1")
    }

    @Test
    fun aRefundingOrderStandsInTheAfterSaleListAndOpensItsDetail() {
        lateinit var no: String
        launch("shuibei://order", before = {
            no = mallOrder(paid = true)
            // As the stub's order/refund records an application.
            StubServer.state.orderBook.orders.first { it.orderNo == no }.apply { refundStatus = 1; refundReason = "不想要了"; refundTime = createTime }
        }) {
            click("退货/退款")
            click("退款订单")
            click("订单号 $no")
            waitForText("退款详情")
            waitForText("商家审核中，请耐心等待")
            waitForText("不想要了")
        }
    }

    @Test
    fun anItemAfterSaleIsAppliedFor() = launch("shuibei://order", before = { mallOrder(paid = true) }) {
        click("查看详情")
        click("商品售后")
        click("+")
        compose.onAllNodesWithText("售后原因")[0].performTextInput("质量问题")
        click("提交申请")
        waitForText("售后详情")
        waitForText("质量问题")
    }

    @Test
    fun aReceivedCouponStandsAmongTheUsersCoupons() = launch {
        click("我的")
        click("优惠券")
        waitForText("可使用 (1)")
        click("领券")
        // The first coupon to receive (满1000减50) is already the seed user's; the second is not.
        waitForText("满5000减300")
        click("领取", 1)
        waitForText("领取成功")
        click("我的券")
        waitForText("可使用 (2)")
        waitForText("满5000减300")
    }

    @Test
    fun aPaidOrderIsRefundedFromItsApplyPage() = launch("shuibei://order", before = { mallOrder(paid = true) }) {
        click("查看详情")
        click("申请退款")
        click("拍错/多拍")
        click("提交申请")
        waitForText("退款详情")
        waitForText("拍错/多拍")
    }

    @Test
    fun aCouponPickedOnTheSubmitPageLowersThePrice() = launch("shuibei://product/4", before = {
        StubServer.state.orderBook.run { issue(1, template(3)!!) }
    }) {
        addToCartAndTick("足金转运珠")
        click("结算")
        waitForText("应付合计:")
        click("优惠券")
        // Only the coupons this ¥899 order can use are offered: not the seed user's 满1000减50.
        waitForText("无门槛10元")
        assertTrue(compose.onAllNodesWithText("满1000减50").fetchSemanticsNodes().isEmpty())
        click("无门槛10元")
        waitForText("- ¥ 10.00")
        waitForText("¥ 889.00")
    }

    @Test
    fun anItemAfterSaleStandsInTheAfterSaleListAndOpensItsDetail() = launch("shuibei://order", before = {
        val book = StubServer.state.orderBook
        val order = mallOrder(paid = true).let { no -> book.orders.first { it.orderNo == no } }
        // As the stub's order/item-aftersale records an application for one piece.
        book.afterSales += ItemAfterSale(StubServer.state.nextId(), "AS9001", order, "尺寸不合适", "", listOf(order.lines[0] to 1), order.createTime)
    }) {
        click("退货/退款")
        click("售后单号 AS9001")
        waitForText("售后详情")
        waitForText("尺寸不合适")
    }

    @Test
    fun aPostalDepositOrderStandsInTheOrderCenter() = launch("shuibei://order", before = {
        // As the stub's postal-deposit/create records a mailed 5 g of gold.
        quoteState.deposits += DepositOrder(
            StubServer.state.nextId(), 1, "PD9001", JsonArray(listOf(buildJsonObject { put("type", 1); put("weight", 5.0) })), "SF100", emptyList(),
        )
    }) {
        click("寄金订单")
        waitForText("PD9001")
    }

    @Test
    fun beiCoinsDeductedOnTheSubmitPageLowerThePrice() = launch("shuibei://product/4") {
        addToCartAndTick("足金转运珠")
        click("结算")
        // Seed user 1 holds 200 bei coins, worth ¥2.00 at 100 a yuan.
        waitForText("最多可用 200 贝币")
        click("最大")
        waitForText("已选 200 贝币")
        waitForText("¥ 897.00")
    }
}
