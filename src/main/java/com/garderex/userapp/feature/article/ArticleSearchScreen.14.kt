/*
 * Renders one group result for article search as a card with an avatar grid built from the group's
 * avatar indices, the group's name and member count, and a gold pill button. GoldText and
 * PrimaryText are internal so other files in this module can reuse them. Only the pill forwards
 * taps to onAction; the rest of the card has no click handler.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

private val BrandGold = AppColors.actionGold
internal val GoldText = AppColors.textGold
internal val PrimaryText = AppColors.textPrimary
private val HintText = AppColors.textHint

@Composable
internal fun SearchGroupCard(group: ArticleSearchGroup, onAction: () -> Unit) {
    // Clip comes before background so the surface colour takes the rounded card shape, and padding
    // comes last so it sits inside that colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 80.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        GroupAvatarGrid(group.avatarIndices)
        Spacer(Modifier.width(AppSpacing.medium))
        // The weight of 1f gives the text column whatever width remains, so the button stays at
        // the end. With one line and an ellipsis, a long name is cut short instead of pushing the
        // button aside.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            horizontalAlignment = Alignment.Start
        ) {
            Text(group.name, color = PrimaryText, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The count gets the 人 suffix, so 25 members shows as "25人".
            Text("${group.memberCount}人", color = HintText, style = AppTypography.hint)
        }
        Spacer(Modifier.width(AppSpacing.small))
        // The clip and the border use the same pill shape so the outline follows the rounded edge.
        // Padding comes after the click modifier, so the padded area also takes taps.
        Box(
            modifier = Modifier
                .heightIn(min = 32.dp)
                .clip(AppShapes.pill)
                .border(AppBorders.standard, BrandGold, AppShapes.pill)
                .noRippleClickable(onAction)
                .padding(horizontal = AppSpacing.large),
            contentAlignment = Alignment.Center
        ) {
            // The label depends only on isInGroup, but the same onAction runs in both cases. The
            // caller has to decide what a tap does for members and non-members.
            Text(if (group.isInGroup) "进入群聊" else "申请入群", color = GoldText, style = AppTypography.body, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}
