/*
 * Two private composables build the checkout layout. A card draws a shadowed, rounded surface with
 * an optional title and places its content in a spaced column. An amount row shows a label and a
 * right-aligned value, and a flag switches both to a heavier total style. The card's content
 * lambda runs in a ColumnScope, so amount rows can be stacked inside it.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * The title row appears only when the title is not blank, so the default empty title adds no row.
 * The spacing value separates the title from the content and each content child from the next.
 */
@Composable
private fun GroupBuyCheckoutCard(
    title: String = "",
    verticalPadding: Dp = 13.5.dp,
    spacing: Dp = AppSpacing.small,
    content: @Composable ColumnScope.() -> Unit
) {
    // Shadow comes before clip so the shadow is not clipped away. Background follows clip so the
    // fill takes the card shape. Padding comes last so the content sits inside the filled area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = AppElevation.low,
                shape = AppShapes.card,
                ambientColor = Color(0xFF5B4612).copy(alpha = 0.06f),
                spotColor = Color(0xFF5B4612).copy(alpha = 0.06f)
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = 13.5.dp, vertical = verticalPadding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
        content = {
            if (title.isNotBlank()) {
                Text(
                    text = title,
                    style = AppTypography.sectionTitle
                )
            }
            content()
        }
    )
}

@Composable
private fun GroupBuyCheckoutAmount(
    label: String,
    value: String,
    total: Boolean = false
) {
    // Total rows use 14.5sp text with a 21sp line height and SemiBold weight. Other rows use
    // 13.5sp with 19.5sp and Normal weight.
    val style = if (total) {
        AppTypography.body.copy(
            fontSize = 14.5.sp,
            lineHeight = 21.sp,
            fontWeight = FontWeight.SemiBold
        )
    } else {
        AppTypography.body.copy(
            fontSize = 13.5.sp,
            lineHeight = 19.5.sp,
            fontWeight = FontWeight.Normal
        )
    }
    // Both texts take weight 1f, so each gets half of the width left after the medium gap. A long
    // label wraps within its half instead of pushing the value aside, and Top alignment keeps the
    // first lines level.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = style,
            color = AppColors.textPrimary
        )
        // The value is aligned to the end of its half, so values line up on the right edge across
        // rows.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = style,
            textAlign = TextAlign.End,
            color = AppColors.textPrimary
        )
    }
}
