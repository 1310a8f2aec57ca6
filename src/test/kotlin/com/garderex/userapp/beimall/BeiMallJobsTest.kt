package com.garderex.userapp.beimall

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.MallOrder
import com.garderex.stubserver.PreOrderItem
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.stubserver.createPreOrder
import com.garderex.stubserver.orderBook
import com.garderex.userapp.AppJobTest
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

// The BeiMall jobs through the running app, signed in as seed user 1 (200 bei coins) against the stub server.
@RunWith(AndroidJUnit4::class)
class BeiMallJobsTest : AppJobTest() {
    private fun back() = compose.onAllNodes(hasContentDescription("返回"))[0].performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun aGoodIsOrderedWithBeiCoinsAndTheDeductionIsRecorded() = launch("shuibei://bei-mall") {
        account.payPasswords[1L] = "123456"
        click("纯银书签")
        click("立即兑换")
        // The good is priced in bei coins and paid with them.
        waitForText("可用贝币: 200")
        click("已阅读并同意 ")
        click("立即结算")
        "123456".forEach { click(it.toString()) }
        waitForText("支付结果")
        assertEquals(50, StubServer.state.user(1)!!.integral)
        assertEquals("1000.00", StubServer.state.user(1)!!.nowMoney)
        back()
        waitForText("商品详情")
        back()
        click("抵扣记录")
        waitForText("-150 贝币")
    }

    // A coupon exchanged for bei coins is issued to the user: the exchange opens 我的优惠券, where it stands,
    // and the good's 已兑 count rises once the BeiMall lists it again.
    @Test
    fun anExchangedCouponStandsAmongTheUsersCoupons() = launch("shuibei://bei-mall") {
        click("优惠券")
        waitForText("已兑 9")
        click("10元无门槛券")
        click("确认")
        waitForText("可使用 (2)")
        waitForText("无门槛10元")
        assertEquals(100, StubServer.state.user(1)!!.integral)
        back()
        click("好物兑换")
        click("优惠券")
        waitForText("已兑 10")
    }

    @Test
    fun theTasksOpenFromTheBeiMall() = launch("shuibei://bei-mall") {
        click("赚贝币")
        waitForText("完善基本资料")
    }

    @Test
    fun aPaidBeiMallOrderIsListedInTheOrderCentresBeiCoinTab() = launch(before = {
        val state = StubServer.state
        val lines = state.orderBook.preOrders.remove(state.createPreOrder(state.user(1)!!, 1, listOf(PreOrderItem(51, 1)))!!)!!.lines
        state.orderBook.orders += MallOrder(
            state.nextId(), "SO${state.nextId()}", 1, 1, lines, "张三", "13800000001", "广东省深圳市罗湖区东门北路 1 号",
            lines.first().total, BigDecimal.ZERO, BigDecimal.ZERO, null, "yue", "2026-12-01 10:00:00",
        ).apply { paid = true; payType = "yue" }
    }) {
        click("我的")
        click("我的订单")
        waitForText("商城订单")
        // The order types stand in a row that scrolls sideways; 贝币订单 is the last.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))[0].performScrollToNode(hasText("贝币订单"))
        click("贝币订单")
        waitForText("纯银书签×1")
    }
}
