package com.garderex.userapp.feature.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.stubserver.wallet
import com.garderex.userapp.AppJobTest
import org.junit.Test
import org.junit.runner.RunWith

// The home tab's jobs through the running app, signed in as seed user 1 against the stub server.
@RunWith(AndroidJUnit4::class)
class HomeJobsTest : AppJobTest() {
    /** Scrolls the home list to the item showing [text]; its sections load side by side. */
    private fun scrollHomeTo(text: String) = compose.waitUntil(15_000) {
        runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text)) }.isSuccess
    }

    @Test
    fun theCartIconAndServiceTilesOpenTheirPages() = launch(null) {
        waitForText("620.30")
        compose.onAllNodes(hasContentDescription("购物车"))[0].performClick()
        waitForText("已选 0 件")
        Espresso.pressBack()
        listOf("充值" to "余额充值", "回收/旧换" to "余料出售", "提金" to "提货").forEach { (tile, page) ->
            scrollHomeTo(tile)
            click(tile)
            waitForText(page)
            Espresso.pressBack()
        }
    }

    @Test
    fun theHomesGoldBarsArePricedAtTheLiveQuoteAndOpenTheirDetail() = launch(null) {
        waitForText("620.30")
        scrollHomeTo("查看分类 >")
        // The 50g bar at the live quote, to the fen.
        waitForText("¥31015.00")
        click("足金投资金条 10g")
        waitForText("¥6203.00")
    }

    @Test
    fun backFromAPaidTopUpsOrdersSkipsItsCheckout() = launch("shuibei://flash-sale/301", before = {
        wallet.addMetal(1, 1, wallet.metal(1, 1).negate())
        account.payPasswords[1L] = "123456"
        StubServer.state.user(1)!!.nowMoney = "10000.00"
    }) {
        click("立即购买")
        val buyMaterial = hasText("余料不足 无法兑换") and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(buyMaterial).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(buyMaterial)[0].performSemanticsAction(SemanticsActions.OnClick)
        click("继续补料")
        waitForText("0.000g + 10.000g = 10.000g")
        while (compose.onAllNodesWithText("支付方式").fetchSemanticsNodes().isEmpty()) { click("下一步"); Thread.sleep(500) }
        click("☐")
        click("立即支付")
        waitForText("请输入支付密码")
        "123456".forEach { click(it.toString(), compose.onAllNodesWithText(it.toString()).fetchSemanticsNodes().size - 1) }
        waitForText("已完成")
        // Back from the gold-bar orders is the flash sale, not the paid checkout.
        Espresso.pressBack()
        waitForText("立即购买")
        check(compose.onAllNodesWithText("下一步").fetchSemanticsNodes().isEmpty())
    }
}
