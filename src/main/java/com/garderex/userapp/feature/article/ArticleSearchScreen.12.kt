/*
 * Draws one user result row for article search. The row shows an avatar, a name line with the
 * official badge and an optional text badge, optional stats and bio lines, and an optional follow
 * button. Everything comes from the ArticleSearchUser passed in. The row keeps no state, so the
 * followed look changes only when the caller recomposes with an updated user. Taps go up through
 * two callbacks: one for the whole row and one for the follow button.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * The private aliases are used only here, while PrimaryText and GoldText are internal so other
 * files in the module can share them.
 */
private val BrandGold = AppColors.actionGold
internal val PrimaryText = AppColors.textPrimary
private val SecondaryText = AppColors.textSecondary
private val HintText = AppColors.textHint
internal val GoldText = AppColors.textGold

@Composable
private fun SearchUserRow(
    user: ArticleSearchUser,
    showFollow: Boolean,
    onUserClick: () -> Unit,
    onFollow: () -> Unit
) {
    // The 85dp minimum keeps rows a steady height when stats and bio are blank. The click and the
    // divider are placed before padding, so both cover the full padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 85.dp)
            .background(AppColors.surface)
            // Divider line along the bottom edge of the row
            .drawBehind {
                // Because drawBehind comes before padding, size is the whole row, and y =
                // size.height puts the line on the row's bottom edge, under the content.
                drawLine(
                    color = Color(0xFFEEEEEE),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 0.5.dp.toPx()
                )
            }
            .noRippleClickable(onClick = onUserClick)
            .padding(AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium)
    ) {
        // The surfaceDisabled fill is clipped to the same 48dp circle and drawn behind the image,
        // so it shows while nothing has loaded.
        AsyncImage(
            model = user.avatarUrl,
            contentDescription = user.name,
            modifier = Modifier
                .size(48.dp)
                .clip(AppShapes.circle)
                .background(AppColors.surfaceDisabled),
            contentScale = ContentScale.Crop
        )
        // The weight gives this column all the width left after the avatar and the optional follow
        // button.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 53.dp),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
        ) {
            Row(
                modifier = Modifier.heightIn(min = 17.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact)
            ) {
                // The weight lets the badges keep their natural width, so a long name is cut with
                // an ellipsis rather than pushing them out.
                Text(
                    text = user.name,
                    modifier = Modifier.weight(1f),
                    color = PrimaryText,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.sectionTitle
                )
                // OfficialAccountBadge gets only the user id, so whether it draws anything is
                // decided from the id alone.
                OfficialAccountBadge(user.id)
                // The pill appears only for a non-null badge. An empty string still draws an empty
                // pill.
                user.badge?.let { badge ->
                    Text(
                        text = badge,
                        modifier = Modifier
                            .clip(AppShapes.tag)
                            .background(Color(0xFFFFF5E6))
                            .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.hairline),
                        color = GoldText,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = AppTypography.assistLabel
                    )
                }
            }
            // Blank stats or bio skip the Text entirely, so spacedBy adds no gap for a missing
            // line.
            if (user.stats.isNotBlank()) {
                Text(
                    text = user.stats,
                    color = SecondaryText,
                    maxLines = 1,
                    style = AppTypography.assistLabel
                )
            }
            if (user.bio.isNotBlank()) {
                Text(
                    text = user.bio,
                    color = HintText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.hint
                )
            }
        }
        // When showFollow is false the button is left out, and the text column widens to fill its
        // space.
        if (showFollow) {
            Box(
                modifier = Modifier
                    .width(60.dp)
                    .heightIn(min = 26.dp)
                    .clip(AppShapes.largeCard)
                    .then(
                        if (user.followed) {
                            // A followed user gets an outlined box, and an unfollowed one gets a
                            // gold fill. The earlier clip keeps the fill inside the rounded shape.
                            // onFollow fires in both states, so the caller decides what a tap
                            // does.
                            Modifier.border(AppBorders.standard, Color(0xFFDDDDDD), AppShapes.largeCard)
                        } else {
                            Modifier.background(BrandGold)
                        }
                    )
                    .noRippleClickable(onClick = onFollow),
                contentAlignment = Alignment.Center
            ) {
                // The label, color and weight all switch on the same followed flag as the box
                // style, so they always match.
                Text(
                    text = if (user.followed) "已关注" else "关注",
                    color = if (user.followed) SecondaryText else PrimaryText,
                    fontWeight = if (user.followed) FontWeight.Medium else FontWeight.Bold,
                    style = AppTypography.hint
                )
            }
        }
    }
}
