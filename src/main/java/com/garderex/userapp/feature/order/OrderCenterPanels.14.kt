/*
 * Provides small helpers for the order center UI: a coloured status tag, a badge string for each
 * order type built from the shared badge counts, and a click modifier with no press feedback. The
 * status tag picks its colour pair from the label text, and the success flag overrides any keyword
 * match. Badge text always goes through formatOrderCenterBadge, so every order type produces a
 * formatted string, even one with no count of its own.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.data.remote.dto.formatOrderCenterBadge
import com.garderex.userapp.domain.model.OrderCenterBadgeCounts

private val GoldSoft = Color(0xFFFFF9E6)
private val GoldText = AppColors.textGold
private val PriceRed = Color(0xFFF04834)

// Colours the status tag: green on success, grey for cancelled/expired/timed out,
// red for refund/failure, gold otherwise.
@Composable
private fun CenterStatusBadge(text: String, success: Boolean) {
    val (bg, fg) =
        if (success) Color(0xFFF0FBF0) to Color(0xFF4CAF50)
        else when {
            // Keyword groups are checked in order, so a label that matches both the grey and the
            // red keywords is shown grey.
            text.contains("取消") || text.contains("过期") || text.contains("超时") -> Color(0xFFF0F0F0) to Color(0xFF999999)
            text.contains("退款") || text.contains("失败") -> Color(0xFFFFF0ED) to PriceRed
            else -> GoldSoft to GoldText
        }
    Text(
        text = text,
        style = AppTypography.hint,
        color = fg,
        modifier = Modifier
            .clip(AppShapes.tag)
            .background(bg)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny),
        fontWeight = FontWeight.Medium,
    )
}

/**
 * The when is used as an expression, so a new OrderCenterType value will not compile until it gets
 * a branch here. For example, GOLD with goldBarLockPriceCount 2 and goldBarWaitPayCount 3 passes 5
 * to the formatter.
 */
fun badgeForOrderType(type: OrderCenterType, counts: OrderCenterBadgeCounts): String =
    formatOrderCenterBadge(
        when (type) {
            OrderCenterType.MALL -> counts.storeOrderCount
            OrderCenterType.LOCK_PRICE -> counts.lockPriceOrderCount
            OrderCenterType.GOLD -> counts.goldBarLockPriceCount + counts.goldBarWaitPayCount
            OrderCenterType.FLASH -> counts.flashSaleOrderCount
            OrderCenterType.GROUP -> counts.groupBuyingOrderCount
            OrderCenterType.FACTORY -> counts.factoryOrderCount
            // These types have no count field and always format zero.
            OrderCenterType.POSTAL_DEPOSIT, OrderCenterType.BEI_MALL -> 0
        },
    )

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // remember keeps the same interaction source across recompositions, and indication = null
    // removes the visual press feedback.
    val source = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = source,
        indication = null,
        onClick = onClick,
    )
}
