/*
 * Text pieces for order screens: a pay-button label, a title whose styling depends on its content,
 * two identical load-failed retry hints, and a refund-reason prompt.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography

private val Gold = AppColors.actionGold
private val TextDark = AppColors.textPrimary

@Composable
fun RowScope.ConfirmPayButtonLabel() {
    Text(text = "确认支付")
}

@Composable
fun BoxScope.OrderScreenTitle(it: String) {
    // Only the exact string "订单中心" gets GoldOrderTextPrimary, Medium weight and the pageTitle
    // style. Any other string gets TextDark, SemiBold and sectionTitle.
    val orderCenterTitle = it == "订单中心"
    Text(
        text = it,
        color = if (orderCenterTitle) GoldOrderTextPrimary else TextDark,
        fontWeight = if (orderCenterTitle) FontWeight.Medium else FontWeight.SemiBold,
        letterSpacing = AppTypography.letterSpacing,
        lineHeight = AppTypography.proportionalLineHeight,
        style = if (orderCenterTitle) AppTypography.pageTitle else AppTypography.sectionTitle,
    )
}

@Composable
fun RowScope.LoadFailedMessageRetry() {
    Text(
        text = "加载失败，点击重试",
        color = Gold,
        style = AppTypography.hint,
    )
}

@Composable
fun RowScope.LoadFailedMessage() {
    Text(
        text = "加载失败，点击重试",
        color = Gold,
        style = AppTypography.hint,
    )
}

@Composable
fun RefundReasonHint() {
    // The 500-character limit appears only in this text; this function does not check any input.
    Text(text = "请详细说明退款原因（不超过 500 字）")
}
