/*
 * Builds the small Compose pieces of a flash-sale order card (a label tag, a fixed-width status
 * badge and a pill action button) and derives the quantity, wage and status text they show. The
 * badge gets its label from flashSaleOrderStatusText. Every badge uses the same grey background
 * and hint text, whatever the status. The quantity and wage helpers fold the order's details list
 * and fall back to a default when the totals are missing or not positive.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FlashSaleOrder
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The tag and the action button share these tag colours, so they look alike. Only the status badge
 * uses the grey background and hint colour.
 */
private val MaterialTextHint = AppColors.textHint
private val MaterialTagBackground = Color(0xFFFFF8E1)
private val MaterialTagText = AppColors.textGold
private val FlashSaleExpiredBackground = Color(0xFFF0F0F0)

@Composable
private fun FlashSaleTag(text: String) {
    Box(
        modifier = Modifier
            .heightIn(min = 17.dp)
            .clip(AppShapes.tag)
            .background(MaterialTagBackground)
            .padding(horizontal = AppSpacing.compact),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = MaterialTagText,
            maxLines = 1,
            style = AppTypography.assistLabel
        )
    }
}

@Composable
private fun FlashSaleStatusBadge(order: FlashSaleOrder) {
    Box(
        modifier = Modifier
            .width(49.dp)
            .heightIn(min = 21.dp)
            .clip(AppShapes.tag)
            .background(FlashSaleExpiredBackground),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = flashSaleOrderStatusText(order.status, order.statusStr),
            color = MaterialTextHint,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            style = AppTypography.assistLabel
        )
    }
}

@Composable
private fun FlashSaleActionButton(
    text: String,
    onClick: () -> Unit
) {
    // The click handler comes last in the chain, so the 80 dp width and the pill clip set the
    // tappable shape.
    Box(
        modifier = Modifier
            .width(80.dp)
            .heightIn(min = 28.dp)
            .clip(AppShapes.pill)
            .background(MaterialTagBackground)
            .noRippleClickable(onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = MaterialTagText,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            style = AppTypography.compactAction
        )
    }
}

/**
 * A negative cartNum counts as zero. If the sum is zero (empty details or no positive counts), the
 * result is 1. For example, counts 2 and -1 give 2, and an empty list gives 1.
 */
fun flashSaleOrderQuantity(order: FlashSaleOrder): Int =
    order.details.sumOf { it.cartNum.coerceAtLeast(0) }.takeIf { it > 0 } ?: 1

/**
 * A positive order-level total is used as it is. Otherwise each detail adds additionalAmount times
 * its count, with counts below 1 treated as 1. For example, 5.0 x 2 and 3.0 x 0 give 13.0.
 */
fun flashSaleOrderTotalWage(order: FlashSaleOrder): Double {
    val total = order.totalAdditionalAmount
    if (total > 0.0) return total
    return order.details.sumOf { it.additionalAmount * it.cartNum.coerceAtLeast(1) }
}

// Expired orders always show the expired label; otherwise the server text wins over the fallback
fun flashSaleOrderStatusText(status: Int, description: String): String = when {
    status == 4 -> "已过期"
    description.isNotBlank() -> description
    // These per-status labels apply only when the server description is blank. Unknown codes get a
    // dash.
    status == 0 -> "待支付"
    status == 1 -> "待发货"
    status == 2 -> "已完成"
    else -> "—"
}
