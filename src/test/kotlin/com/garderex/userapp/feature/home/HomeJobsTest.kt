package com.garderex.userapp.feature.home

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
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
}
