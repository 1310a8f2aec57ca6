/*
 * UI job tests that drive the running app through Compose semantics. They open the join-us page
 * from the profile tab, or the side drawer, and check the screens and results. Every step waits
 * for visible text, so a test fails when an expected screen never appears.
 */
package com.garderex.userapp.joinus

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.userapp.AppJobTest
import org.junit.Test
import org.junit.runner.RunWith

// The join-us jobs through the running app, signed in as seed user 1 (real-name verified, recommender SB8001) against the stub server.
@RunWith(AndroidJUnit4::class)
class JoinUsJobsTest : AppJobTest() {
    /**
     * Navigates from the profile tab to join-us and waits until its content shows, before the
     * caller clicks any entry.
     */
    private fun openJoinUs() {
        click("我的")
        click("加入我们")
        waitForText("多种合作方式")
    }

    @Test
    fun aRecommenderWithdrawalIsSubmittedAndListed() = launch(null) {
        openJoinUs()
        click("进入推荐官")
        waitForText("SB8001")
        click("提现")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("10")
        click("确认提现")
        waitForText("提现申请提交成功")
        click("提现记录")
        waitForText("审核中")
    }

    @Test
    fun theMerchantSettleFormOpensFromJoinUs() = launch(null) {
        openJoinUs()
        click("进入商家入驻")
        waitForText("经营类目")
    }

    @Test
    fun theTalentApplicationOpensFromJoinUs() = launch(null) {
        openJoinUs()
        click("申请入驻")
        waitForText("申请理由")
    }

    @Test
    fun aPurchasingApplicationIsSubmittedFromJoinUs() = launch(null) {
        openJoinUs()
        click("进入代购")
        waitForText("申请成为代购")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("常年为朋友代购水贝金饰")
        click("提交申请")
        waitForText("审核中")
    }

    /**
     * Waits up to 15 s for the menu button to appear before clicking it. Clicking before the node
     * exists would fail.
     */
    private fun openDrawer() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("菜单")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("菜单"))[0].performClick()
    }

    @Test
    fun theSideMenuBusinessEntryOpensTheMerchantApplication() = launch(null) {
        openDrawer()
        click("入驻商家申请")
        waitForText("经营类目")
    }

    // Seed user 2 is an approved merchant with a live room: the side menu offers both backends instead of the applications.
    @Test
    fun aMerchantAnchorsSideMenuOffersTheirBackends() = launch(null, userId = 2) {
        openDrawer()
        waitForText("商家后台")
        waitForText("主播后台")
    }
}
