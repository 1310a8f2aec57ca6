package com.garderex.userapp.groupbuy

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.GroupOrder
import com.garderex.stubserver.GroupReservation
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.stubserver.groupBuy
import com.garderex.stubserver.str
import java.math.BigDecimal
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import com.garderex.userapp.AppJobTest
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GroupBuyV1Selection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// The group-buy jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class GroupBuyJobsTest : AppJobTest() {
    // Waits for an enabled clickable node showing [text]: a pay button that is enabled once its price is known, or a key of the password pad.
    private fun press(text: String, substring: Boolean = false) {
        val node = hasText(text, substring) and hasClickAction() and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    // The page goes back only once its load is over, which enables [shown].
    private fun back(shown: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(shown) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("返回")[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun password() = "123456".forEach { press("$it") }

    @Test
    fun anActivityJoinedFromTheListAppearsInTheGroupBuyOrders() = launch {
        click("直播")
        click("团购")
        click("足金古法手镯 团购")
        click("立即参团")
        click("确认参团")
        // The order page goes back to the activity, and the activity back to the list.
        back("支付定金")
        back("立即参团")
        click("团购订单 ›")
        waitForText("足金古法手镯 20g")
    }

    @Test
    fun theDepositAndThenTheFinalPaymentArePaidFromTheOrderDetail() = launch("shuibei://group-buy/502") {
        account.payPasswords[1L] = "123456"
        click("立即参团")
        click("确认参团")
        click("支付定金")
        click("我已阅读并同意")
        press("确认支付")
        password()
        // One person forms this group, so the paid deposit makes the final payment due.
        click("支付尾款")
        press("确认支付")
        password()
        waitForText("选择履约方式")
    }

    // Seed user 1's order of activity 502 paid in full from the balance, sent by courier to the default address, and its
    // postage started through Alipay, which leaves it pending.
    private suspend fun postagePendingInAlipay() {
        val repository = app.sharedModule.groupBuyV1Repository
        val no = (repository.join(502, 1, "postage") as ApiResult.Success).data.no
        suspend fun version() = (repository.order(no) as ApiResult.Success).data.version
        repository.pay(no, GroupBuyV1Selection(password = "123456"), "deposit", version())
        repository.pay(no, GroupBuyV1Selection(password = "123456"), "final", version())
        val courier = GroupBuyV1Selection(delivery = 1, express = 2, addressId = 1)
        repository.fulfill(no, courier, version(), "courier")
        repository.pay(no, courier.copy(method = "ALIPAY_DIRECT"), "postage", version())
    }

    @Test
    fun aPendingPostagesResultIsQueriedAndItsPaymentThenContinued() = launch(before = {
        account.payPasswords[1L] = "123456"
        runBlocking { postagePendingInAlipay() }
    }) {
        click("直播")
        click("团购")
        click("团购订单 ›")
        click("足银平安扣 团购")
        click("支付快递费")
        press("查询结果")
        compose.waitForIdle()
        // Asking for the result keeps the payment: once the answer is in, it can still be continued.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("继续支付") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(StubServer.markPaid(StubServer.state.payments.values.single { it.channel == "alipay" }.orderNo))
        press("继续支付")
        waitForText("支付成功")
    }

    // The order center lists the older combination orders; its group-buy panel opens them on the older order detail.
    @Test
    fun theOrderCentersGroupBuyPanelOpensTheOlderOrderDetail() = launch("shuibei://order", before = {
        val spec = groupBuy.activities.first { it.str("id") == "401" }["specs"]!!.jsonArray[0].jsonObject
        groupBuy.groupOrders += GroupOrder(900, 1, GroupReservation("PK900", 1, 401, spec, 1).apply { depositPaid = true }, BigDecimal("100.00"))
    }) {
        click("团购订单")
        click("查看详情")
        waitForText("拼团信息")
        waitForText("足金手链 3人拼团")
    }
}
