/*
 * Renders the fee summary card of the pickup checkout: reserved weight and date, processing fee,
 * an optional per-item fee breakdown, freight, and the total, followed by loading and error
 * feedback. FeeCard reads everything from a PickupCheckoutState plus two raw reservation strings,
 * and lays out each label–value pair through DetailLine. Freight and total both depend on
 * getShippingBlockReason: any non-null reason replaces their amounts with a dash. The retry
 * callback is reachable only from the reload action in the error row.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Label colour used only by the highlighted row in DetailLine.
 */
private val wTextPrimary = returnLabelPrimary

/**
 * Takes the weight and date as raw strings, so a blank date falls back to a placeholder and an
 * unparseable weight is shown as given.
 */
@Composable
private fun FeeCard(
    state: PickupCheckoutState,
    reservationWeight: String,
    reservationDate: String,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(AppShapes.card).background(wCardBg).padding(AppSpacing.small),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DetailLine("预约提货克重", formatPickupWeight(reservationWeight) + "g")
        DetailLine("预约日期", reservationDate.ifBlank { "未知" })
        // The fee label switches to its pending-confirmation variant only when the selected
        // reservation explicitly requires fee confirmation; a null reservation keeps the plain
        // label.
        DetailLine(if (state.selectedReservation?.feeConfirmationRequired == true) "手续费（待确认）" else "手续费", state.processingFee.formatYuan() + "元")
        // The breakdown appears only when both the selected reservation and its fee details are
        // non-null.
        state.selectedReservation?.feeDetails?.let { feeDetails ->
            if ((feeDetails.plateWeight.toDoubleOrNull() ?: 0.0) > 0.0) DetailLine("板料(工费：${formatMetalExchangeRate(feeDetails.plateFeePerGram.toDouble())}元/克)", feeDetails.plateWeight + "g")
            feeDetails.barItems.forEach { bar -> DetailLine("${bar.name}(工费：${formatMetalExchangeRate(bar.feePerGram.toDouble())}元/克)", "${bar.count}件") }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.tiny), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("运费", Modifier.weight(1f), color = wTextDark, style = AppTypography.body)
            if (state.isSvip && state.deliveryType == 1) {
                Text("SVIP减半", Modifier.clip(AppShapes.tag).background(Color(0x14FD5F3C)).padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro), color = AppColors.price, style = AppTypography.assistLabel)
                Spacer(Modifier.width(AppSpacing.tiny))
            }
            // The amount is hidden whenever a block reason exists, even though the SVIP tag above
            // may still show.
            Text(if (getShippingBlockReason(state) == null) state.freightFee.formatYuan() + "元" else "—", color = AppColors.price, style = AppTypography.inlineAmount)
        }
        DetailLine("总费用", if (getShippingBlockReason(state) == null) finalPayable(state) + "元" else "—", highlight = true)
        // Loading and error are checked independently, so the spinner and the error row can appear
        // together.
        if (state.checkoutDependenciesLoading) Box(Modifier.fillMaxWidth().padding(AppSpacing.small), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(22.dp), color = wGold) }
        state.checkoutDependenciesError?.let { error -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Text(error, Modifier.weight(1f), color = wRedTip, style = AppTypography.hint); Text("重新加载", Modifier.noRippleClickable(onRetry), color = AppColors.agreementLink, style = AppTypography.compactAction) } }
    }
}

/**
 * The highlight flag swaps both the label and value styles, giving the total its amount typography
 * and price colour.
 */
@Composable
private fun DetailLine(label: String, value: String, highlight: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.tiny), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = if (highlight) wTextPrimary else wTextDark, style = if (highlight) AppTypography.bodyEmphasis else AppTypography.body)
        Text(value, color = if (highlight) AppColors.price else AppColors.richTextSecondary, style = if (highlight) AppTypography.amount else AppTypography.body)
    }
}

/**
 * Truncates to two decimals, then drops trailing zeros: "12.3456" gives "12.34", "1.999" gives
 * "1.99", and "5.00" gives "5"; text that does not parse is returned unchanged.
 */
private fun formatPickupWeight(value: String): String =
    value.toDoubleOrNull()?.let { amount ->
        java.math.BigDecimal.valueOf(amount)
            .setScale(2, java.math.RoundingMode.DOWN)
            .stripTrailingZeros()
            .toPlainString()
    } ?: value
