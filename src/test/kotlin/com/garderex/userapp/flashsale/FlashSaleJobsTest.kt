package com.garderex.userapp.flashsale

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.userapp.AppJobTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

// The flash-sale jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class FlashSaleJobsTest : AppJobTest() {
    // Waits for an enabled clickable node showing [text]: a pay button that is enabled once its price is known, or a key of the password pad.
    private fun press(text: String, substring: Boolean = false) {
        val node = hasText(text, substring) and hasClickAction() and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun theFlashSaleListShowsTheSeededSale() = launch {
        click("秒杀")
        waitForText("福利秒杀")
        waitForText("足金福字吊坠")
    }

    @Test
    fun aFlashSaleIsBoughtFromItsSpecSheetAndPaidFromTheBalance() = launch("shuibei://flash-sale/301", before = { account.payPasswords[1L] = "123456" }) {
        click("立即购买")
        click("确定")
        waitForText("确认订单")
        // The goods and the fee breakdown fill the screen: the address and courier card is scrolled to.
        compose.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey("fulfillment")
        // The confirmation creates the order at once, to the seed user's default address.
        waitForText("东门北路 1 号")
        click("我已阅读并同意")
        press("顺丰陆运", substring = true)
        compose.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey("fees")
        // The courier's ¥15 is charged: 应付金额 and 合计 both show the goods' ¥590.00 plus it.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("¥605.00").fetchSemanticsNodes().size == 2 }
        press("立即结算", substring = true)
        // Paid from the balance of ¥1000.00 with the pay password; the flash-sale orders then list it as paid.
        "123456".forEach { press("$it") }
        waitForText("待发货")
        assertEquals("395.00", StubServer.state.user(1)!!.nowMoney)
    }
}
