package com.garderex.userapp.customfactory

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.account
import com.garderex.userapp.AppJobTest
import org.junit.Test
import org.junit.runner.RunWith

// The custom factory job through the running app, signed in as seed user 1 (20 g of gold, ¥1000 balance) against the stub server.
@RunWith(AndroidJUnit4::class)
class CustomFactoryJobsTest : AppJobTest() {
    @Test
    fun aRingIsOrdered() = launch(null) {
        click("定制")
        click("古法素圈戒指")
        waitForText("标准款 5g")
        compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        click("立即定制")
        waitForText("账户余料充足")
        click("确认提交")
        // The created order opens by its number, awaiting production.
        waitForText("待生产")
        waitForText("CF")
    }

    @Test
    fun theWeighedOrderIsConfirmedAndPaidFromTheBalance() = launch(null, before = { account.payPasswords[1L] = "123456" }) {
        click("定制")
        click("定制订单")
        // The seed's pendant the factory has weighed at 3.05 g awaits confirmation, to the seed user's default address.
        click("足金定制吊坠")
        waitForText("确认订单")
        waitForText("张三")
        click("立即支付")
        "123456".forEach { compose.onNode(hasTestTag("pay_key_$it")).performSemanticsAction(SemanticsActions.OnClick) }
        // Paid from the balance (3.05 g × ¥30 plus the courier); back on the orders it awaits shipment.
        waitForText("待发货")
    }
}
