/*
 * Renders two small tappable step controls that share one enabled rule: when enabled they fill
 * with the translucent step tint and dark text, and when disabled they fill with the divider grey
 * and hint text and ignore taps. Each control keeps its own remembered interaction source and
 * passes no indication, so presses draw no ripple. StepperCell takes its width from the caller,
 * while CompactStepButton is a fixed 28dp pill.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppTypography

// Divider and enabled step colours, and two compact step controls: a
// fixed-width stepper cell and a small pill-shaped step button, each drawing a symbol.

private val ExchangeDivider = Color(0xFFF5F5F5)
/**
 * The alpha byte 0x40 is 64/255, about 25% opacity, so whatever lies behind shows through the
 * enabled tint.
 */
private val ExchangeStepEnabled = Color(0x40F8D459)

@Composable
private fun StepperCell(
    symbol: String,
    width: Dp,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Because indication is null below, this source only satisfies clickable, and remember keeps
    // the same instance across recompositions.
    val source = remember { MutableInteractionSource() }
    // The height is only a 28dp minimum, so larger text can make the cell taller while its width
    // stays fixed.
    Box(
        modifier = Modifier
            .width(width)
            .heightIn(min = 28.dp)
            .background(if (enabled) ExchangeStepEnabled else ExchangeDivider)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            symbol,
            color = if (enabled) WTextDark else WTextHint,
            lineHeight = AppTypography.body.lineHeight,
            style = AppTypography.body,
        )
    }
}

@Composable
private fun CompactStepButton(
    symbol: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    // Clipping comes before background, so the fill is painted inside the pill; in the reverse
    // order the corners would be square.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(AppShapes.pill)
            .background(if (enabled) ExchangeStepEnabled else ExchangeDivider)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The colour rule matches StepperCell, but this control uses the button style instead of
        // body.
        Text(
            symbol,
            color = if (enabled) WTextDark else WTextHint,
            lineHeight = AppTypography.button.lineHeight,
            style = AppTypography.button,
        )
    }
}
