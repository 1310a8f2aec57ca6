/*
 * Draws pieces of a group-buy detail layout: a bold value over a secondary label, a short vertical
 * bar and a full-width line in the same light gray, and a rounded quantity stepper. None hold
 * state; the stepper shows the quantity it is given and hands taps to onDecrease and onIncrease,
 * so the caller owns the count and any limits.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// Metric, divider and quantity stepper composables.

@Composable
private fun AttributeMetric(
    value: String,
    label: String,
    modifier: Modifier = Modifier
) {
    // Top-packed, left-aligned column; the value is capped at one line while the label may wrap.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = value,
            color = GroupText,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = AppTypography.body
        )
        Spacer(modifier = Modifier.height(AppSpacing.micro))
        Text(
            text = label,
            color = AppColors.textSecondary,
            style = AppTypography.hint
        )
    }
}

/**
 * Vertical bar 28dp tall and AppBorders.divider wide; padding comes before background, so the side
 * gaps stay transparent and only the thin line is colored.
 */
@Composable
private fun MetricDivider() {
    Box(
        modifier = Modifier
            .padding(horizontal = AppSpacing.small)
            .width(AppBorders.divider)
            .height(28.dp)
            .background(Color(0xFFF1F3F8))
    )
}

/**
 * Horizontal counterpart of MetricDivider, spanning the full width at divider thickness.
 */
@Composable
private fun GroupDetailDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(AppBorders.divider)
            .background(Color(0xFFF1F3F8))
    )
}

@Composable
private fun GroupQuantityStepper(
    quantity: Int,
    max: Int,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit
) {
    // IntrinsicSize.Min gives the row a definite height taken from its content, so the
    // fillMaxHeight separators and count box match it instead of the whole available height;
    // heightIn sets a 32dp floor, and clip runs before background so the fill follows the tag
    // shape.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .heightIn(min = 32.dp)
            .clip(AppShapes.tag)
            .background(Color(0xFFF6F7F9)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The flag is quantity > 1: with quantity 1 and max 5, "-" gets false and "+" gets true;
        // at 5 of 5 it is the reverse.
        QuantityButton("-", quantity > 1, onDecrease)
        Box(
            modifier = Modifier
                .width(AppBorders.divider)
                .fillMaxHeight()
                .background(AppColors.surface)
        )
        // A fixed 36dp width keeps the stepper from resizing as the count gains or loses digits.
        Box(
            modifier = Modifier
                .width(36.dp)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = quantity.toString(),
                color = GroupText,
                style = AppTypography.body,
                textAlign = TextAlign.Center
            )
        }
        Box(
            modifier = Modifier
                .width(AppBorders.divider)
                .fillMaxHeight()
                .background(AppColors.surface)
        )
        QuantityButton("+", quantity < max, onIncrease)
    }
}
