/*
 * Draws a small red pill-shaped count badge for order tabs, sized by its badge style, plus two
 * modifier helpers that nudge the badge into place for each style. The caller's modifier comes
 * first in the chain, so a position helper passed in applies before the badge's own size, clip and
 * background.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

private val OrderBadgeRed = Color(0xFFEE0A24)

@Composable
fun TabCountBadge(
    text: String,
    style: TabBadgeStyle,
    modifier: Modifier = Modifier,
) {
    // The when covers every style, so any new style must get its own spec here; order-type badges
    // come out one dp larger than sub-tab badges.
    val spec = when (style) {
        TabBadgeStyle.OrderType -> BadgeSpec(15.dp, 15.dp, AppSpacing.tiny)
        TabBadgeStyle.SubTab -> BadgeSpec(14.dp, 14.dp, AppSpacing.tiny)
    }
    // Padding comes after clip and background, so it falls inside the red pill, and the minimum
    // sizes let short counts stay compact while longer text widens the badge.
    Box(
        modifier = modifier
            .heightIn(min = spec.height)
            .widthIn(min = spec.minWidth)
            .clip(AppShapes.pill)
            .background(OrderBadgeRed)
            .padding(horizontal = spec.hPadding, vertical = AppSpacing.hairline),
        contentAlignment = Alignment.Center,
    ) {
        // With maxLines = 1, longer counts stay on one line and widen the badge rather than
        // wrapping.
        Text(
            text = text,
            color = Color.White,
            style = AppTypography.assistLabel,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

fun Modifier.orderTypeBadgePosition(): Modifier =
    this.padding(top = AppSpacing.hairline, end = AppSpacing.micro)

/**
 * The offset lifts the badge 2 dp without changing its measured size, so neighbouring layout does
 * not move.
 */
fun Modifier.subTabBadgePosition(): Modifier =
    this.padding(end = AppSpacing.micro).offset(y = (-2).dp)
