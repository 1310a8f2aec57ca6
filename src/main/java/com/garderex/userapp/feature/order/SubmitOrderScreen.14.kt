/*
 * Lays out and formats the money figures on an order-submission screen: a two-column label/amount
 * row, price and balance strings, and the metal name and balance chosen by an order's metal type
 * code. Price strings go through formatBeiCoinAmount, which hands back the raw input whenever it
 * cannot produce two decimals. metalTypeName and metalBalance branch on the same codes, so a shown
 * name always matches its balance. The ripple-free click modifier must be applied during
 * composition because it remembers its interaction source.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.domain.model.OrderConfirm

private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary

@Composable
private fun MoneyRow(
    label: String,
    amount: String,
    labelColor: Color = TextGray,
    amountColor: Color = TextDark,
    emphasized: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (emphasized) 20.dp else 28.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = labelColor,
            style = AppTypography.body,
            fontWeight = if (emphasized) FontWeight.Medium else FontWeight.Normal,
        )
        Text(
            text = amount,
            color = amountColor,
            style = AppTypography.body,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

// Mall type 0 prices in yuan; other malls show the bare amount.
private fun formatProductPrice(mallType: Int, price: String): String {
    // Formatting runs before the mall check so both branches get two decimals; for example "12.5"
    // with mallType 0 becomes "¥ 12.50".
    val bei = formatBeiCoinAmount(price)
    if (mallType == 0) {
        return "¥ $bei"
    }
    return bei
}

/** 贝金金额：保留两位小数，无法解析时原样返回 */
fun formatBeiCoinAmount(amount: String): String {
    // Non-numeric input such as "abc" comes back unchanged, and a null from formatFixed falls back
    // the same way.
    val v = amount.toDoubleOrNull() ?: return amount
    return v.formatFixed(2) ?: amount
}

private fun metalTypeName(type: Int): String = when (type) {
    2 -> "铂金"
    3 -> "白银"
    else -> "黄金"
}

/**
 * Any code other than 2 or 3 selects auBalance, matching the default branch of metalTypeName.
 */
private fun metalBalance(confirm: OrderConfirm): String = when (confirm.metalType) {
    2 -> confirm.ptBalance
    3 -> confirm.agBalance
    else -> confirm.auBalance
}

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick,
    )
