package com.garderex.userapp.metal

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.CHINA
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.stubserver.ims
import com.garderex.userapp.AppJobTest
import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.core.platform.AndroidImagePickerBridge
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.MetalType
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// The metal jobs (transfer, store gold and its report, pickup reservation, its checkout and its records) through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class MetalJobsTest : AppJobTest() {
    private fun openVault() {
        click("我的")
        click("我的钱包")
    }

    // The pay-password keypad: each digit is the last node showing it (a typed weight may show the same digit).
    private fun enterPayPassword() = "123456".forEach { d ->
        waitForText(d.toString(), substring = false)
        click(d.toString(), compose.onAllNodesWithText(d.toString()).fetchSemanticsNodes().size - 1)
    }

    // Types into the text field tagged [tag] or lying inside the row tagged so.
    private fun type(tag: String, text: String) =
        compose.onAllNodes(hasSetTextAction() and (hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag))))[0].performTextInput(text)

    @Test
    fun goldIsTransferredToAnotherUser() = launch(null, before = { account.payPasswords[1L] = "123456" }) {
        openVault()
        click("转料")
        type("transfer_gold_phone_input", "13800000002")
        type("transfer_gold_name_input", "李四")
        type("transfer_gold_weight_input", "1.5")
        click("我已阅读并同意")
        click("确认转存")
        click("确认转出")
        enterPayPassword()
        waitForText("转让成功")
        // The page closes after its toast; the vault then holds 20 - 1.5 g of gold.
        waitForText("18.500")
    }

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun aMailDepositIsListedAmongTheStoreGoldOrders() = launch {
        openVault()
        click("寄金")
        // The system picker answers with a photo of the express slip.
        click("点击上传快递单据照片")
        compose.waitForIdle()
        AndroidImagePickerBridge.onResult(Uri.fromFile(File.createTempFile("slip", ".jpg").apply { writeBytes(ByteArray(256) { it.toByte() }) }))
        waitForText("上传成功")
        type("store_gold_weight_au", "12.5")
        type("store_gold_express_input", "SF1234567890")
        tap("store_gold_agreement")
        click("点击提交")
        waitForText("黄金12.5g;")
    }

    @Test
    fun aPickupReservationIsListedAndCancelled() = launch {
        val day = LocalDate.now(CHINA).plusDays(1).toString()
        openVault()
        click("提货")
        // The bars of the gold tab come with the page's config and its agreement.
        waitForText("10g金条")
        type("metal_exchange_weight_input", "10")
        tap("metal_exchange_agreement")
        click("前往预约")
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("pickup_day_$day")).fetchSemanticsNodes().isNotEmpty() }
        tap("pickup_day_$day")
        tap("pickup_date_confirm")
        waitForText("预约成功，预约日期：$day")
        click("订单/预约列表")
        waitForText("已预约")
        click("取消预约")
        click("确认取消")
        waitForText("已取消")
    }

    @Test
    fun anUnpaidPickupOrderIsCancelledFromTheOrdersTab() = launch(before = {
        runBlocking { app.sharedModule.withdrawRepository().createOrder(MetalType.GOLD, Weight(500), FulfillmentType.DELIVERY) }
    }) {
        openVault()
        click("提货")
        click("订单/预约列表")
        click("提货订单")
        click("取消提货")
        click("确认取消")
        waitForText("提货已取消")
    }

    @Test
    fun anInspectedDepositsReportIsConfirmedAndItsPostagePaid() = launch {
        openVault()
        click("寄金")
        click("邮寄订单")
        // The seed's mailed deposit the warehouse has inspected: its report awaits the user.
        click("订单号:PD202612100001")
        click("确认报告")
        click("确认支付")
        // No Alipay app pays the postage here; the provider's callback does, and the order then awaits its credit.
        waitForText("支付失败")
        assertTrue(StubServer.markPaid(StubServer.state.payments.values.single { it.channel == "alipay" }.orderNo))
        Espresso.pressBack()
        click("刷新订单")
        waitForText("待充值")
    }

    @Test
    fun anInspectedDepositsRefreshAsksForItsUnpaidPostage() = launch {
        openVault()
        click("寄金")
        click("邮寄订单")
        // The seed's inspected deposit still owes its postage; refreshing its card asks for that payment.
        click("刷新订单")
        waitForText("订单未支付")
    }

    @Test
    fun aReservationLinkInTheCustomerChatOpensThePickupReservations() = launch(before = {
        runBlocking { app.sharedModule.withdrawRepository().createMaterialReservation(1, LocalDate.now(CHINA).plusDays(2).toString(), "10", "", emptyMap()) }
        // The agent of team 1 sends the reservation's link into the user's chat, as the back office does.
        val now = System.currentTimeMillis()
        ims.post(ims.openSupport(1, 1), "agent", 9001, "", "custom", buildJsonObject {
            put("custom_type", "business_shortcut"); put("schema", "1"); put("clientType", "kmp_app"); put("selector", "order")
            put("orderType", "plateReservation"); put("code", "plateReservation"); put("orderId", "1"); put("title", "提货预约")
            put("sentAt", now.toString()); put("expiresAt", (now + 3_600_000).toString())
        })
    }) {
        click("我的")
        click("联系客服")
        click("售前客服")
        // Below the seed's 买金秒到 card.
        waitForText("提货预约")
        click("点击前往", compose.onAllNodesWithText("点击前往").fetchSemanticsNodes().size - 1)
        waitForText("预约订单")
        waitForText("已预约")
    }

    @Test
    fun theSeedReservationIsDeliveredByTheChosenCourierFromTheBalanceAndItsPickupOrderListed() = launch(before = { account.payPasswords[1L] = "123456" }) {
        openVault()
        click("提货")
        click("订单/预约列表")
        // The seed's 10 g gold plate reservation, booked for today: ready for pickup at its 80.00 service fee.
        click("前往提货")
        // Delivered to the default address by the server's air courier (24.00) instead of the land one.
        click("顺丰空运")
        tap("pickup_checkout_agreement")
        // Until the page has its balance, payment scenes, fees and couriers, a tap only says it is loading.
        compose.waitUntil(15_000) {
            val keypad = compose.onAllNodesWithText("请输入支付密码").fetchSemanticsNodes().isNotEmpty()
            if (!keypad) click("确认提交提货并支付")
            keypad
        }
        enterPayPassword()
        // Paid from the balance, fee and freight, the pickup order stands in the orders tab, to be posted.
        waitForText("邮寄")
        assertEquals("896.00", StubServer.state.user(1)!!.nowMoney)
    }
}
