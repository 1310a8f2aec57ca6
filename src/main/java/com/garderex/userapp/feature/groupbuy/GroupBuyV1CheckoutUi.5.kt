/*
 * Renders a stateless quantity stepper for checkout: the shown number always comes from value, and
 * a tap only reports value - 1 or value + 1 through onChange, so the caller must store the new
 * quantity before the row changes. Minus accepts taps only while enabled and value is above 1;
 * plus only while enabled and value is below maximum.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppTypography

// Quantity stepper: the minus control, the quantity and the plus control in one bordered row.
@Composable
fun GroupBuyCheckoutStepper(
    value: Int,
    maximum: Int,
    enabled: Boolean,
    onChange: (Int) -> Unit,
) {
    // Clipping before the border keeps the middle cell's muted background and the tap ripples
    // inside the tag shape's corners.
    Row(
        modifier = Modifier
            .clip(AppShapes.tag)
            .border(AppBorders.standard, AppColors.border, AppShapes.tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With value 3 and maximum 3, minus emits 2 while plus is disabled; with value 1 and
        // maximum at or below 1, both controls stay disabled.
        Box(
            Modifier
                .size(36.dp, 34.dp)
                .semantics {
                    // Screen readers need this label because the visible glyph is only a symbol.
                    contentDescription = "减少购买数量"
                }
                .clickable(enabled = enabled && value > 1) { onChange(value - 1) },
            contentAlignment = Alignment.Center,
        ) {
            // The colour repeats the clickable condition, so a control that ignores taps shows in
            // the hint colour.
            Text(
                "-",
                style = AppTypography.symbol,
                color = if (enabled && value > 1) AppColors.textPrimary else AppColors.textHint,
            )
        }
        // The fixed width keeps the row from resizing as the number gains digits, while heightIn
        // lets larger text grow the cell past 34dp.
        Box(
            Modifier
                .width(60.dp)
                .heightIn(min = 34.dp)
                .background(AppColors.surfaceMuted),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                value.toString(),
                style = AppTypography.button,
                textAlign = TextAlign.Center,
            )
        }
        // Nothing clamps value here, so if value already exceeds maximum, plus stays disabled and
        // minus still steps down by only one per tap.
        Box(
            Modifier
                .size(36.dp, 34.dp)
                .semantics {
                    contentDescription = "增加购买数量"
                }
                .clickable(enabled = enabled && value < maximum) { onChange(value + 1) },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "+",
                style = AppTypography.symbol,
                color = if (enabled && value < maximum) AppColors.textPrimary else AppColors.textHint,
            )
        }
    }
}
