/*
 * Provides shared styling and timing helpers for the group-buy list screens. It holds a centered,
 * untrimmed line-height style, the ordered order tabs paired with the status filter each sends
 * (empty means all), a background brush picked by page key with a fallback for unknown keys, and a
 * composable clock that ticks every 30 seconds.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.LineHeightStyle
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.util.currentTimeMillis
import kotlinx.coroutines.delay

private val groupBuyListLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None
)

private val groupBuyOrderTabs = listOf(
    "全部" to "",
    "待付定金" to "DEPOSIT_PENDING",
    "拼团中" to "GROUPING",
    "退团审核中" to "EXIT_REVIEW_PENDING",
    "待审核" to "SETTLEMENT_PENDING",
    "待付尾款" to "FINAL_PAYMENT_PENDING",
    "待选履约" to "FULFILLMENT_PENDING",
    "待付快递费" to "SHIPPING_PAYMENT_PENDING",
    "待发货" to "WAIT_SHIP",
    "待收货" to "WAIT_RECEIVE",
    "待自提" to "WAIT_PICKUP",
    "已完成" to "COMPLETED",
    "已关闭" to "CLOSED"
)

fun groupBuyPageBrush(page: String, size: Size = Size.Zero): Brush {
    // For "activities", width 1000 and height 2000 put the middle stop at 0.24. A zero height
    // falls back to 0.27, and the clamp keeps the stop strictly between the end stops.
    return when (page) {
        "activities" -> Brush.verticalGradient(
            0f to Color(0xFFFFE27A),
            // Middle stop sits at 48% of the width, measured along the height
            (if (size.height > 0f) (size.width * 0.48f / size.height).coerceIn(0.001f, 0.999f) else 0.27f) to
                Color(0xFFFFF0AD),
            1f to Color(0xFFFFF8DC)
        )
        "fulfillment" -> Brush.verticalGradient(
            0f to Color(0xFFFFE46C),
            0.48f to Color(0xFFF6F6F6),
            1f to Color(0xFFF6F6F6)
        )
        "orders" -> Brush.verticalGradient(listOf(Color(0xFFF9F7F0), Color(0xFFF9F7F0)))
        else -> Brush.verticalGradient(
            0f to Color(0xFFFFE46C),
            0.5f to Color(0xFFF6F6F6),
            0.9f to AppColors.Surface
        )
    }
}

// Current time, refreshed every 30 seconds, shifted by offsetMillis
@Composable
fun rememberGroupBuyNow(offsetMillis: Long = 0L): Long {
    val nowState = remember { mutableStateOf(currentTimeMillis()) }
    // The Unit key starts the loop once and cancels it when the composable leaves composition, so
    // offset changes never restart it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            nowState.value = currentTimeMillis()
        }
    }
    // The offset is added when the value is read, so a new offset shows at once instead of waiting
    // for the next tick.
    return nowState.value + offsetMillis
}
