package com.garderex.userapp.metal

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.stubserver.account
import com.garderex.userapp.AppJobTest
import org.junit.Test
import org.junit.runner.RunWith

// The metal jobs (transfer, sell) through the running app, signed in as seed user 1 against the stub server.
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
    fun goldIsTransferredToAnotherUser() = launch(null, before = {
        account.payPasswords[1L] = "123456"
        StubServer.state.user(2)!!.realName = "李四"
    }) {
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
}
