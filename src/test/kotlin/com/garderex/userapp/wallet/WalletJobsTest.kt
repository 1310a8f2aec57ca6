package com.garderex.userapp.wallet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.stubserver.wallet
import com.garderex.userapp.AppJobTest
import java.io.File
import java.math.BigDecimal
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// The wallet jobs through the running app, signed in as seed user 1 (¥1000.00, 20 g gold, 5 g platinum, 100 g silver).
@RunWith(AndroidJUnit4::class)
class WalletJobsTest : AppJobTest() {

    private fun openWallet() {
        click("我的")
        click("我的钱包")
    }

    private fun openMenuItem(label: String) {
        click("我的")
        click("菜单")
        // The mine tab below may show the same label (金价预警 also names a message-centre row): the drawer's is the last.
        waitForText(label, substring = false)
        click(label, compose.onAllNodesWithText(label).fetchSemanticsNodes().size - 1)
    }

    /** Opens the side menu's [item], types each text into the field labelled so, [submit]s and waits for [result]. */
    private fun submitMenuForm(item: String, vararg inputs: Pair<String, String>, result: String, submit: () -> Unit) {
        openMenuItem(item)
        inputs.forEach { (label, text) ->
            waitForText(label)
            compose.onNodeWithText(label).performTextInput(text)
        }
        submit()
        waitForText(result)
    }

    /** The system photo picker, which Robolectric doesn't have, answers the app's pick request with [image]. */
    private fun answerPhotoPicker(image: File) {
        compose.waitForIdle()
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val shadow = shadowOf(activity)
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no picker was started" }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
    }

    @Test
    fun theVaultShowsTheMoneyAndMetalBalances() = launch {
        openWallet()
        waitForText("钱包余额")
        waitForText("1000.00")
        waitForText("20.000")
        waitForText("5.000")
        waitForText("100.000")
    }

    @Test
    fun aTransferRechargeWithAVoucherIsListedForReview() = launch {
        openWallet()
        click("充值")
        click("银行卡")
        click("下一步")
        compose.onNodeWithTag("recharge_amount_input").performTextInput("200")
        compose.onNodeWithTag("recharge_order_input").performTextInput("2025010122001")
        click("上传凭证")
        answerPhotoPicker(File.createTempFile("voucher", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) })
        waitForText("1/1")
        click("我已阅读并同意")
        click("提交申请")
        // Listed under the recharges as a bank transfer, held for review; the balance waits for the review.
        waitForText("审核中")
        waitForText("200.00")
        waitForText("银行卡", substring = false)
        assertEquals(1, wallet.recharges.size)
    }

    @Test
    fun anOnlineRechargeStaysUnpaidUntilTheProviderConfirmsIt() = launch {
        openWallet()
        click("充值")
        click("支付宝直充")
        click("下一步")
        compose.onNodeWithTag("recharge_amount_input").performTextInput("200")
        waitForText("¥200.00")
        click("我已阅读并同意")
        click("立即充值")
        // No Alipay app pays here: the order stays unpaid and the balance as it was.
        waitForText("充值结果未确认")
        val payment = StubServer.state.payments.values.single { it.channel == "alipay" }
        assertFalse(payment.paid)
        assertEquals("1000.00", StubServer.state.user(1)!!.nowMoney)
        // The provider's callback credits the balance.
        assertTrue(StubServer.markPaid(payment.orderNo))
        assertEquals("1200.00", StubServer.state.user(1)!!.nowMoney)
    }

    @Test
    fun aWithdrawToTheBankCardLowersTheBalance() = launch(before = {
        account.accounts += buildJsonObject {
            put("id", 900); put("userId", 1); put("accountType", 1); put("accountName", "张三")
            put("accountNumber", "6222021234567890"); put("bankName", "中国工商银行")
            put("bankProvince", "广东省"); put("bankCity", "深圳市"); put("bankBranch", "南山支行"); put("isDefault", 1)
        }
    }) {
        openWallet()
        click("提现")
        waitForText("6222***7890")
        compose.onNodeWithTag("withdraw_amount_input").performTextInput("100")
        click("阅读并同意")
        click("提交申请")
        click("确认")
        waitForText("提现记录")
        waitForText("100.00")
        assertEquals("900.00", StubServer.state.user(1)!!.nowMoney)
    }

    @Test
    fun theBalanceAndStockRecordsListTheRecords() = launch(before = {
        wallet.recordCash(1, "充值", BigDecimal("88.00"), 1)
        wallet.recordMetal(1, 1, "inbound", "寄金入库", BigDecimal("3.5"), 1)
    }) {
        openWallet()
        click("流水记录 >")
        waitForText("金额：88.00")
        Espresso.pressBack()
        click("出入库明细 >")
        waitForText("寄金入库")
    }

    @Test
    fun anAutoSellOrderIsPlaced() = launch {
        submitMenuForm("自动卖出", "卖出价格（元/克）" to "800", "卖出克重（克）" to "2", result = "800.00 元/克 · 2.000 克") { click("提交挂单") }
    }

    @Test
    fun aPriceAlertIsSaved() = launch {
        submitMenuForm("金价预警", "目标价格（元/克）" to "650", result = "黄金 高于 650.00 元/克") {
            click("设置预警", index = 1)
            click("预警记录")
        }
    }

    @Test
    fun anAbacusEntryIsAdded() = launch {
        submitMenuForm("黄金计算器", "买入价" to "500", "克重" to "10", result = "买入 500.00 元/克") { click("记一笔") }
    }

    @Test
    fun goldIsSoldForTheBalance() = launch(before = { account.payPasswords[1L] = "123456" }) {
        openWallet()
        click("卖出")
        // Confirming before the page has the balance would only show 余料不足.
        waitForText("当前可售克重: 20.000克")
        compose.onNodeWithTag("sell_metal_weight_input").performTextInput("2")
        click("阅读并同意")
        click("确认出售")
        // The keypad's digits come after the page's nodes (the typed weight shows a 2 too).
        waitForText("请输入支付密码")
        "123456".forEach { d -> click("$d", compose.onAllNodesWithText("$d").fetchSemanticsNodes().size - 1) }
        waitForText("出售成功，余额已更新")
        // The page closes after its toast; the vault then holds 20 - 2 g of gold and the proceeds.
        waitForText("18.000")
        assertTrue(BigDecimal(StubServer.state.user(1)!!.nowMoney) > BigDecimal("1000.00"))
    }
}
