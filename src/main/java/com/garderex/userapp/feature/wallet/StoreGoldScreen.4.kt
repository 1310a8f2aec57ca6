/*
 * Draws the receiver card for the store gold wallet screen. It takes its text from a
 * StoreGoldState and hands copy taps back to the caller through a callback. It holds no state of
 * its own.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.shop_copy
import userapp.shared.generated.resources.shop_shou

/**
 * Reuses the theme's gold text color as the accent color for the copy label.
 */
private val StoreGoldAction = AppColors.textGold

// Receiver's name, phone and address row with a copy action.
@Composable
private fun ReceiverCard(
    state: StoreGoldState,
    onCopyAddress: () -> Unit,
) {
    // Modifier order matters here. The shadow has clip off and comes before clip, so it can draw
    // outside the rounded card. The clip comes before the background, so the fill takes the card
    // shape. The padding comes after the background, so the fill also covers the padded edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.receiverCardHeight)
            .shadow(
                elevation = AppElevation.raised,
                shape = AppShapes.card,
                clip = false,
                ambientColor = Color(0x08000000),
                spotColor = Color(0x08000000),
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.medium)
            .testTag("store_gold_receiver_card"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        // The icon has no content description, so accessibility services skip it as decoration.
        Image(
            painter = painterResource(Res.drawable.shop_shou),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
        )
        // Weight 1f gives this text column all the width left after the 36dp icon and the 32dp
        // copy column, so long text shrinks here rather than pushing the copy action off the card.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // ifBlank also catches names that are only whitespace, showing the placeholder
                // label instead of an empty gap.
                Text(
                    state.mailerName.ifBlank { "收件人" },
                    color = wTextDark,
                    style = AppTypography.body,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                // The phone has no fallback, so an empty phone leaves only spacing after the name.
                Text(
                    state.mailerPhone,
                    color = wTextDark,
                    style = AppTypography.body,
                    maxLines = 1,
                )
            }
            // The address may wrap to two lines and then ends with an ellipsis. A blank address
            // shows a placeholder.
            Text(
                state.mailingAddress.ifBlank { "暂无地址" },
                color = wTextGray,
                style = AppTypography.hint,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The whole column is the tap target for the copy action, with a minimum height of 33dp.
        // Tapping it only calls onCopyAddress; the caller does the copying.
        Column(
            modifier = Modifier
                .width(32.dp)
                .heightIn(min = 33.dp)
                .noRippleClickable(onCopyAddress),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
        ) {
            Image(
                painter = painterResource(Res.drawable.shop_copy),
                contentDescription = "复制地址",
                modifier = Modifier.size(18.dp),
            )
            // softWrap false keeps the label on one line inside the narrow 32dp column.
            Text(
                "复制",
                color = StoreGoldAction,
                style = AppTypography.assistLabel,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}
