package com.garderex.userapp.customfactory

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.account
import com.garderex.stubserver.weighFactoryOrder
import com.garderex.userapp.AppJobTest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// The custom factory job through the running app, signed in as seed user 1 (20 g of gold, ¥1000 balance) against the stub server.
@RunWith(AndroidJUnit4::class)
class CustomFactoryJobsTest : AppJobTest() {
    /** Seed user 1's default delivery address. */
    private fun home() = buildJsonObject {
        put("id", 901); put("userId", 1); put("realName", "张三"); put("phone", "13800000001"); put("province", "广东省")
        put("city", "深圳市"); put("district", "罗湖区"); put("cityId", 0); put("detail", "水贝一路1号"); put("isDefault", true)
    }

    @Test
    fun aRingIsOrderedThenConfirmedAndPaidFromTheBalance() = launch(null, before = { account.addresses += home() }) {
        account.payPasswords[1L] = "123456"
        click("定制")
        click("古法素圈戒指")
        waitForText("标准款 5g")
        compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        click("立即定制")
        waitForText("账户余料充足")
        click("确认提交")
        // The created order opens by its number, awaiting production; the factory then weighs it.
        waitForText("待生产")
        waitForText("CF")
        val orderNo = compose.onAllNodes(hasText("CF", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }.first { it.startsWith("CF") }
        assertTrue(weighFactoryOrder(orderNo, "5.02"))
        compose.onAllNodes(hasContentDescription("返回"))[0].performSemanticsAction(SemanticsActions.OnClick)
        click("定制订单")
        click("古法素圈戒指")
        waitForText("确认订单")
        waitForText("张三")
        click("立即支付")
        "123456".forEach { compose.onNode(hasTestTag("pay_key_$it")).performSemanticsAction(SemanticsActions.OnClick) }
        // Paid from the balance (5.02 g × ¥20 plus the courier); back on the orders it awaits shipment.
        waitForText("待发货")
    }
}
