/*
 * Draws a parameterless card with two rows split by a divider: a shipping row with an icon, a time
 * text and a place text, and a guarantee row with an icon beside two stacked lines. All text is
 * literal, so every group buy shows the same card.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.bag_cart_icon

// Shipping info and platform guarantee card on the group buy detail page.
@Composable
private fun GroupFulfillmentCard() {
    // Clip comes before background so the surface colour fills only the card shape; padding comes
    // after background so the inset area is coloured too.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(AppShapes.card)
                .background(AppColors.surface)
                .padding(horizontal = AppSpacing.small),
    ) {
        // heightIn sets only a minimum, so the row grows if the text wraps or the font scale is
        // larger.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null contentDescription, accessibility services skip the icon and read only
            // the texts.
            Image(
                painter = painterResource(Res.drawable.bag_cart_icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(AppSpacing.small))
            // weight(1f) gives this text the width left after the place text is measured, which
            // pushes the place text to the row's right end.
            Text("72小时内发货", modifier = Modifier.weight(1f), color = groupText, style = AppTypography.body)
            Text("广东深圳", color = groupText, style = AppTypography.body)
        }
        GroupDetailDivider()
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GroupGuaranteeIcon()
            Spacer(Modifier.width(AppSpacing.small))
            // Stacks the main line over a hint line in the secondary text colour.
            Column {
                Text("买的放心，用的称心", color = groupText, style = AppTypography.body)
                Text("平台有保障", color = AppColors.textSecondary, style = AppTypography.hint)
            }
        }
    }
}
