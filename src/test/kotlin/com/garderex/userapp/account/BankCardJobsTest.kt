package com.garderex.userapp.account

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.userapp.AppJobTest
import org.junit.Test
import org.junit.runner.RunWith

// The bank card jobs through the running app, signed in as seed user 1 (real name 张三) against the stub server.
@RunWith(AndroidJUnit4::class)
class BankCardJobsTest : AppJobTest() {
    private fun type(tag: String, text: String) = compose.onAllNodes(hasTestTag(tag))[0].performTextInput(text)

    @Test
    fun aCardAddedInTheEditorStandsInCardManagement() = launch {
        click("我的")
        click("设置")
        click("卡包管理")
        waitForText("当前没有银行卡")
        click("新增卡片")
        // The form is filled once the editor has read the verified name; the add button then turns on.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasTestTag("settings_card_submit") and hasText("确认添加") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        type("settings_card_holder_input", "张三")
        type("settings_card_number_input", "6222021234567890")
        click("请选择开户银行")
        click("交通银行")
        click("请选择开户省份")
        click("广东省")
        click("请选择开户城市")
        click("深圳市")
        type("CARD_BANK_BRANCH", "南山支行")
        click("确认添加")
        waitForText("**** 7890")
        waitForText("交通银行")
    }
}
