/*
 * Renders a sort bar for a merchant's product list that holds no state of its own. The caller
 * passes the current MerchantProductSort in and receives taps back through onSelect. Each tab
 * compares itself with that value to pick its colour and weight, so the highlight moves only once
 * the caller passes the new sort back in.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_chevron_right_vector

// Draws the horizontal row of merchant product sort tabs and the divider beneath them.
// The price tab counts as selected for both price orders and shows an up and a down chevron.
@Composable
private fun MerchantProductSortTabs(
    sort: MerchantProductSort,
    onSelect: (MerchantProductSort) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The surface background is on the outer Column, so it spans both the tab row and the divider.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppColors.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.large),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.spacious),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tab order and labels are fixed here. The price entry is keyed by PRICE_ASC, so
            // tapping price always reports PRICE_ASC; PRICE_DESC is never passed to onSelect by
            // this code and is only shown when the caller supplies it.
            listOf(
                MerchantProductSort.COMPREHENSIVE to "综合",
                MerchantProductSort.SALES to "销量",
                MerchantProductSort.NEWEST to "新品",
                MerchantProductSort.PRICE_ASC to "价格",
            ).forEach { (tab, label) ->
                val selected = when (tab) {
                    // For example, with sort = PRICE_DESC the price tab is still drawn bold in the
                    // primary colour, while the other three are hinted.
                    MerchantProductSort.PRICE_ASC -> sort == MerchantProductSort.PRICE_ASC || sort == MerchantProductSort.PRICE_DESC
                    else -> sort == tab
                }
                // Padding is applied after the click modifier, so the vertical padding is part of
                // the tappable area.
                Row(
                    Modifier
                        .noRippleClickable { onSelect(tab) }
                        .padding(vertical = AppSpacing.medium),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = label,
                        color = if (selected) AppColors.textPrimary else AppColors.textHint,
                        style = AppTypography.body,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                    // Only the price tab gets the chevron pair; the other tabs show their label
                    // alone.
                    if (tab == MerchantProductSort.PRICE_ASC) {
                        Spacer(Modifier.width(AppSpacing.tiny))
                        Column {
                            // One drawable is drawn twice, rotated -90 and 90 degrees and stacked
                            // in a Column. Only the chevron that matches the exact price order is
                            // tinted primary, so PRICE_ASC lights the upper one and PRICE_DESC the
                            // lower one.
                            listOf(-90f to (sort == MerchantProductSort.PRICE_ASC), 90f to (sort == MerchantProductSort.PRICE_DESC))
                                .forEach { (rotation, active) ->
                                    Image(
                                        painter = painterResource(Res.drawable.figma_order_chevron_right_vector),
                                        contentDescription = null,
                                        modifier = Modifier.size(8.dp).rotate(rotation),
                                        colorFilter = ColorFilter.tint(if (active) AppColors.textPrimary else AppColors.textHint),
                                    )
                                }
                        }
                    }
                }
            }
        }
        // The divider sits outside the padded Row, so it runs the full width without the
        // horizontal inset.
        HorizontalDivider(thickness = AppBorders.divider, color = AppColors.borderStrong)
    }
}
