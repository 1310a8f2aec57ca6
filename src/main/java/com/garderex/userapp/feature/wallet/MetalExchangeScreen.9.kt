/*
 * Builds the footer of the metal exchange screen and provides two input checks for withdrawing
 * bars. The footer composable only lays out the agreement checkbox and two buttons; every action
 * and the agreed state come in from the caller. The decimal check and the bar check are pure
 * functions that a caller can run before accepting input or letting a bar count increase.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.theme.AppSpacing

@Composable
private fun ExchangeFooter(
    agreed: Boolean,
    onToggleAgreement: () -> Unit,
    onShowAgreement: () -> Unit,
    onGotoOrderList: () -> Unit,
    onReserve: () -> Unit
) {
    // The imePadding call keeps the footer above the soft keyboard while a field is being edited,
    // and the test tags let UI tests find each control.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .background(wCardBg)
            .padding(AppSpacing.medium)
            .testTag("metal_exchange_footer")
    ) {
        AppAgreementRow(
            agreed = agreed,
            onCheckedChange = onToggleAgreement,
            texts = listOf(
                AppAgreementText("阅读并同意"),
                AppAgreementText("《提货协议》", onClick = onShowAgreement)
            ),
            modifier = Modifier.testTag("metal_exchange_agreement")
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        AppSubmitActions(
            primary = AppSubmitAction(
                text = "前往预约",
                onClick = onReserve,
                modifier = Modifier.testTag("metal_exchange_reserve")
            ),
            secondary = AppSubmitAction(
                text = "订单/预约列表",
                onClick = onGotoOrderList,
                modifier = Modifier.testTag("metal_exchange_order_list")
            )
        )
    }
}

/**
 * An empty value passes, so a field can be cleared completely. Digits are accepted along with at
 * most one dot, so "12.5" and "." pass but "1.2.3" and "-1" fail.
 */
private fun isDecimalInput(value: String): Boolean {
    if (value.isEmpty()) return true
    var dotCount = 0
    return value.all { ch ->
        when {
            ch.isDigit() -> true
            ch == '.' -> {
                // The lambda increments the captured counter, so a second dot fails and all stops
                // scanning there.
                dotCount += 1
                dotCount == 1
            }
            else -> false
        }
    }
}

// Whether one more bar of this item still fits into the remaining withdraw weight.
private fun canIncBar(
    item: GoldBarInventoryItem,
    total: Double,
    isOut: Boolean,
    isLowest: Boolean,
    count: Int,
    unit: Double
): Boolean {
    if (isOut || isLowest) return false
    // The 0.0001 margin absorbs Double rounding in every weight comparison.
    if (total <= 0.0001) return false
    if (item.unitWeight <= 0.0001) return false
    // Rejects the bar when a single bar of this item weighs more than the remaining total.
    if (item.unitWeight - total > 0.0001) return false
    if (count >= item.stock) return false
    // For example, with total 25, unit 10 and unitWeight 10, next is 15, which still covers one
    // bar, so the result is true.
    val next = total - unit
    return next + 0.0001 >= item.unitWeight
}
