/*
 * Draws one selectable choice tile for group-buy checkout. The caller owns the selected and
 * enabled state and receives taps through onClick. The selected flag switches the background tint,
 * the border colour and the marker drawable together. The leadingSelector flag picks one of two
 * layouts: a compact row with the marker before the text, or a taller tile with the marker pinned
 * to the top-end corner.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_select
import userapp.shared.generated.resources.group_select_active

// Selectable group-buy choice tile with a title, optional subtitle and icon,
// and a selection marker either in front of the text or in the top-end corner.
@Composable
private fun GroupBuyChoiceTile(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    icon: @Composable (() -> Unit)? = null,
    leadingSelector: Boolean = false,
    onClick: () -> Unit
) {
    // Modifier order matters here. The clip comes before the background so the fill takes the
    // card's rounded shape. The padding comes last, so it sits inside the border and the clickable
    // area. A disabled tile ignores taps and is drawn at 60% opacity.
    Box(
        modifier = modifier
            .heightIn(min = if (leadingSelector) 52.dp else 70.dp)
            .clip(AppShapes.card)
            .background(if (selected) AppColors.themeGold.copy(alpha = 0.10f) else AppColors.surfaceMuted)
            .border(
                width = AppBorders.standard,
                color = if (selected) AppColors.themePrimary else AppColors.border,
                shape = AppShapes.card
            )
            .alpha(if (enabled) 1f else 0.6f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(AppSpacing.compact),
        contentAlignment = Alignment.TopStart
    ) {
        // The Box aligns content at the top start, but this row is centred vertically. That leaves
        // the text block centred while the corner marker can still sit at the top end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.CenterStart),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
        ) {
            // In leading mode the marker is the first child of the row. The weighted column then
            // takes the width that remains.
            if (leadingSelector) {
                Image(
                    painter = painterResource(if (selected) Res.drawable.group_select_active else Res.drawable.group_select),
                    contentDescription = if (selected) "已选择" else "未选择",
                    modifier = Modifier.size(15.dp)
                )
            }
            // Top padding is added only in corner-marker mode when a subtitle exists. For example,
            // leadingSelector false with subtitle "x" gets medium padding, while a blank subtitle
            // or leading mode gets none.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        top = if (leadingSelector || subtitle.isBlank()) AppSpacing.none else AppSpacing.medium
                    ),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
                ) {
                    // When icon is null, nothing is emitted and no extra spacing appears before
                    // the title.
                    icon?.invoke()
                    Text(
                        text = title,
                        style = AppTypography.hint,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // A whitespace-only subtitle counts as blank, so the second line is skipped.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        color = AppColors.textGold,
                        style = AppTypography.assistLabel
                    )
                }
            }
        }
        // The corner marker is emitted after the row, so it is drawn on top of it at the padded
        // top-end position.
        if (!leadingSelector) {
            Image(
                painter = painterResource(if (selected) Res.drawable.group_select_active else Res.drawable.group_select),
                contentDescription = if (selected) "已选择" else "未选择",
                modifier = Modifier
                    .size(15.dp)
                    .align(Alignment.TopEnd)
            )
        }
    }
}
