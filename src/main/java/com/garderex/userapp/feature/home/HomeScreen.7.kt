/*
 * Renders a tappable home-screen card for precious-metal prices from strings the caller has
 * already formatted, so nothing here parses or rounds numbers. The card has a header label with an
 * info icon. Below it, the gold price is shown large beside its unit, with an optional update-time
 * line underneath. A thin vertical divider separates this from a fixed-width strip of three
 * PriceColumn entries. A tap anywhere on the card calls onMore.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_home_info_vector

/**
 * Local aliases for theme colours, so the card's palette follows AppColors without repeating
 * lookups.
 */
private val PriceRed: Color = AppColors.price

private val TextGray: Color = AppColors.textSecondary

private val TextHint: Color = AppColors.textHint

/**
 * The gold string is used twice, as the large figure and as the first entry of the three-column
 * strip, so both always show the same value.
 */
@Composable
private fun GoldPriceCard(
    updateTime: String,
    gold: String,
    platinum: String,
    silver: String,
    onMore: () -> Unit
) {
    // The modifier order matters: the shadow sits outside the surface background, and
    // noRippleClickable comes before the padding, so the padded area also responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = AppElevation.raised,
                ambientColor = Color.Black.copy(alpha = 0.02f),
                spotColor = Color.Black.copy(alpha = 0.02f)
            )
            .background(AppColors.surface)
            .noRippleClickable(onClick = onMore)
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        // Header row with a muted label and a 14dp info icon, kept vertically centred against each
        // other.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "实时金价",
                color = TextHint,
                style = AppTypography.body,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.width(AppSpacing.tiny))
            // The contentDescription gives screen readers a label for the icon. The icon has no
            // click handler of its own, so tapping it triggers the card-wide onMore.
            Image(
                painter = painterResource(Res.drawable.figma_home_info_vector),
                contentDescription = "查看金价说明",
                modifier = Modifier.size(14.dp)
            )
        }

        // The width is split by weight: the 200dp strip and the divider are measured first, and
        // the price column takes whatever width remains.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f, fill = false) limits the price to the space left beside the unit
                    // without stretching it. With maxLines = 1, a long price is clipped while the
                    // unit label stays visible. Both texts align by baseline, so they share a text
                    // baseline despite different type sizes, regardless of the Row's Top
                    // alignment.
                    Text(
                        text = gold,
                        modifier = Modifier.weight(1f, fill = false).alignByBaseline(),
                        style = AppTypography.keyData,
                        color = PriceRed,
                        fontWeight = FontWeight.Bold,
                        lineHeight = AppTypography.keyData.lineHeight,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.width(AppSpacing.tiny))
                    Text(
                        text = "元/克",
                        style = AppTypography.hint,
                        modifier = Modifier.alignByBaseline(),
                        color = TextGray,
                        lineHeight = AppTypography.hint.lineHeight,
                        maxLines = 1
                    )
                }
                // When updateTime is empty, the line is skipped entirely rather than showing a
                // bare prefix, and the column becomes shorter.
                if (updateTime.isNotEmpty()) {
                    Text(
                        text = "更新 $updateTime",
                        color = TextHint,
                        style = AppTypography.assistLabel,
                        lineHeight = AppTypography.assistLabel.lineHeight
                    )
                }
            }

            // Vertical divider between the headline price and the per-metal prices
            Box(
                modifier = Modifier
                    .width(AppBorders.divider)
                    .height(36.dp)
                    .background(AppColors.divider)
            )

            // With a fixed 200dp width and SpaceBetween, the three columns sit at the left edge,
            // the centre and the right edge, whatever their content width.
            Row(
                modifier = Modifier.width(200.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The entries appear in a fixed order: gold, then platinum, then silver.
                PriceColumn(price = gold, label = "黄金")
                PriceColumn(price = platinum, label = "铂金")
                PriceColumn(price = silver, label = "白银")
            }
        }
    }
}
