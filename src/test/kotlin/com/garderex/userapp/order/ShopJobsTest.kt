package com.garderex.userapp.order

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.account
import com.garderex.userapp.AppJobTest
import org.junit.Test
import org.junit.runner.RunWith

// The shopping jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class ShopJobsTest : AppJobTest() {
    @Test
    fun aProductIsAddedToTheCartAndOrderedFromIt() = launch("shuibei://product/4") {
        account.payPasswords[1L] = "123456"
        addToCartAndTick("足金转运珠")
        click("结算")
        waitForText("提交订单")
        click("已阅读并同意 ")
        click("立即结算")
        // Paid from the balance of ¥1000.00 with the pay password.
        "123456".forEach { click(it.toString()) }
        waitForText("支付结果")
        waitForText("查看订单")
    }
}
