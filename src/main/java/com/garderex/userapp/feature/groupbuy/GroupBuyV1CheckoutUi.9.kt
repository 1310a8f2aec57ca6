/*
 * Renders two pieces of the group-buy checkout: a selectable saved-address row and a small
 * progress diagram drawn on a Canvas. Tapping an address row calls GroupBuyAddressSelect, which
 * sends Select with the state's selection copied to the new addressId, then Preview, then closes
 * the sheet through onDone. GroupBuyProgress uses step only to get an optional label from
 * resourceText, which decides the diagram's shape. It uses delivery only to decide how many of the
 * three nodes are drawn in the theme colour.
 */
package com.garderex.userapp.feature.groupbuy

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyV1Address

// One saved address in the address sheet; tapping it selects the address and refreshes the preview.
@Composable
private fun LazyItemScope.GroupBuyAddressItem(
    address: GroupBuyV1Address,
    enabled: Boolean,
    onEvent: (GroupBuyV1Event) -> Unit,
    state: GroupBuyV1State,
    onDone: () -> Unit
) {
    // The lambda captures the state from the latest recomposition, so the copied selection keeps
    // every other field as it was then.
    val onClick = { GroupBuyAddressSelect(onEvent, state, address, onDone) }
    // Clip comes before background so the tint follows the card's rounded shape. A border is drawn
    // in both cases, transparent when the address is not the default, so default and other rows
    // stay the same size. Clickable comes before padding, so the padded area is tappable too.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(AppShapes.card)
        .background(if (address.isDefault) AppColors.themePrimary.copy(alpha = 0.1f) else Color(0xFFF9F7F0))
        .border(AppBorders.standard, if (address.isDefault) AppColors.themePrimary else Color.Transparent, AppShapes.card)
        .clickable(enabled = enabled, onClick = onClick)
        .padding(AppSpacing.small)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(text = address.address.ifBlank { address.label }, fontWeight = FontWeight.Bold, style = AppTypography.body)
            // The FlowRow and its top padding are left out when both recipient and phone are
            // blank, so no empty gap appears under the address.
            if (address.recipient.isNotBlank() || address.phone.isNotBlank()) {
                FlowRow(Modifier.padding(top = AppSpacing.small), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    if (address.recipient.isNotBlank()) Text(address.recipient, color = AppColors.textSecondary, style = AppTypography.body)
                    if (address.phone.isNotBlank()) Text(address.phone, color = AppColors.textSecondary, style = AppTypography.body)
                }
            }
        }
        if (address.isDefault) {
            Text(
                "默认",
                Modifier.background(AppColors.themePrimary, AppShapes.tag).padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
                style = AppTypography.hint
            )
        }
    }
}

// Stores the chosen address in the selection, requests a new preview and closes the sheet.
private fun GroupBuyAddressSelect(
    onEvent: (GroupBuyV1Event) -> Unit,
    state: GroupBuyV1State,
    address: GroupBuyV1Address,
    onDone: () -> Unit
) {
    // Select is sent before Preview, so a handler that processes events in order already has the
    // new addressId when it handles Preview.
    onEvent(GroupBuyV1Event.Select(state.selection.copy(addressId = address.id)))
    onEvent(GroupBuyV1Event.Preview)
    onDone()
}

@Composable
fun GroupBuyProgress(step: Int, delivery: Int) {
    val density = LocalDensity.current
    // Tall enough for one assist label line plus a small gap, never below 21.dp.
    val min = with(density) {
        (AppTypography.assistLabel.lineHeight.toDp() + AppSpacing.tiny).coerceAtLeast(21.dp)
    }
    GroupBuyCard(radius = 11.dp, padding = AppSpacing.tiny) {
        // The diagram has three nodes at a quarter, half and three quarters of the width. For
        // example, a width of 400px puts them at x 100, 200 and 300.
        Canvas(Modifier.fillMaxWidth().height(min)) {
            val stroke = 2.dp.toPx()
            val pitch = 3.dp.toPx()
            val offset = size.width / 4f
            val start = Offset(offset, size.height * 0.6f)
            val required = resourceText(step)
            // Without a label, mid drops to the bottom edge and end rises to 16% of the height, so
            // the line dips and then climbs. With a label, mid sits at 45% and end at 60%, level
            // with start.
            val mid = Offset(size.width / 2f, if (required == null) size.height else size.height * 0.45f)
            val end = Offset(size.width - offset, if (required == null) size.height * 0.16f else size.height * 0.6f)
            // Each node lights once delivery reaches its index. With delivery 2, start and mid use
            // the theme colour and end stays muted. Values below 1 light nothing, and values above
            // 3 light everything.
            val first = if (delivery >= 1) AppColors.themePrimary else AppColors.textMuted
            val second = if (delivery >= 2) AppColors.themePrimary else AppColors.textMuted
            val third = if (delivery >= 3) AppColors.themePrimary else AppColors.textMuted
            // Each line takes its colour from its starting node at half alpha, so a segment looks
            // lit once its first node is lit.
            drawLine(first.copy(alpha = 0.5f), start, mid, stroke, StrokeCap.Round)
            drawLine(second.copy(alpha = 0.5f), mid, end, stroke, StrokeCap.Round)
            drawCircle(first, 4.dp.toPx(), start)
            drawCircle(second, 4.dp.toPx(), mid)
            drawCircle(third, 4.dp.toPx(), end)
            // With a label, a dashed branch runs up from mid to a hollow circle at the top centre,
            // using equal 3dp dashes and gaps. The label is drawn above that circle.
            if (required != null) {
                val center = Offset(size.width / 2f, size.height * 0.16f)
                drawLine(third.copy(alpha = 0.5f), mid, center, stroke, StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(pitch, pitch)))
                drawCircle(third.copy(alpha = 0.5f), 4.dp.toPx(), center, style = Stroke(stroke))
                // The text goes through the native canvas with a new Paint on every draw.
                // Align.CENTER centres it on the circle, and its baseline sits 8dp above the
                // circle's centre.
                drawIntoCanvas { cv ->
                    cv.nativeCanvas.drawText(required, center.x, center.y - 8.dp.toPx(), Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = AppColors.primaryDark.toArgb()
                        textSize = 13.sp.toPx()
                        textAlign = Paint.Align.CENTER
                    })
                }
            }
        }
    }
}
