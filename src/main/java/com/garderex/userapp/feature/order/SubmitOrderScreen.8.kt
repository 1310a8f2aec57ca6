/*
 * Builds parts of the payment section on the order submission screen: a section title, a metal
 * payment row and a balance payment row. Each composable is stateless. The caller holds the
 * selected method, passes its key in and gets the newly chosen key back through onSelect. The
 * metal row reads its name and balance from the OrderConfirm, and the balance row shows only when
 * the policy list allows it.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.submit_order_bei_coin
import userapp.shared.generated.resources.submit_order_gold_payment

private val GoldText = AppColors.textGold
private val TextDark = AppColors.textPrimary

/**
 * Compact mode lowers the minimum height from 22dp to 18dp and removes the bottom padding, so the
 * title sits closer to the content below it.
 */
@Composable
private fun PaymentSectionTitle(title: String, compact: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 18.dp else 22.dp)
            .padding(start = AppSpacing.tiny, bottom = if (compact) AppSpacing.none else AppSpacing.tiny),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            title,
            color = TextDark,
            style = AppTypography.sectionTitle,
            fontWeight = FontWeight.Bold,
            letterSpacing = AppTypography.letterSpacing
        )
    }
}

/**
 * Always shows as selected and takes no click handler, so the user cannot switch this row on or
 * off.
 */
@Composable
private fun MetalPayInfoRow(confirm: OrderConfirm) {
    val metal = metalTypeName(confirm.metalType)
    val balance = metalBalance(confirm)
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PaymentIconBadge(Res.drawable.submit_order_gold_payment)
        Spacer(Modifier.width(AppSpacing.small))
        Text("余料支付", color = TextDark, style = AppTypography.body, fontWeight = FontWeight.Medium)
        // The weighted spacer takes up the leftover width, which pushes the balance text and the
        // indicator to the row's right edge.
        Spacer(Modifier.weight(1f))
        // Shows the metal name and its balance in grams, for example "黄金:12.5g" if metalTypeName
        // gives "黄金" and the balance is 12.5.
        Text("可用余料: $metal:${balance}g", color = GoldText, style = AppTypography.hint)
        Spacer(Modifier.width(AppSpacing.small))
        SelectionIndicator(selected = true)
    }
}

@Composable
private fun paymentSectionBalanceRow(
    list: List<PaymentMethodPolicy>,
    confirm: OrderConfirm,
    selectedMethod: String,
    onSelect: (String) -> Unit
) {
    // Shown only when the policy list offers balance payment
    if (list.any { it.code == PaymentMethodCode.BALANCE }) {
        // Selection works on the string key "yue", not on the policy code. The row is selected
        // only when selectedMethod equals "yue", and a click always reports "yue".
        PayMethodRow(
            title = "贝币支付",
            icon = Res.drawable.submit_order_bei_coin,
            subtitle = "可用贝币: ${confirm.userIntegral}",
            selected = selectedMethod == "yue",
            enabled = true,
            onClick = { onSelect("yue") }
        )
    }
}
