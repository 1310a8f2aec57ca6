/*
 * Draws one entry of a ranking list as a horizontal row: a rank badge, the avatar, a fixed-width
 * name and level block, and the experience value at the far right. Three private colour aliases
 * give the theme's gold and primary text colours ranking roles. A tap on the row or on its avatar
 * passes the same RankingUser back through the caller's onClick.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.displayLegacyNickname

/**
 * The badge, the level tag and the text colours all use these aliases, so the ranking gold can be
 * changed in one place.
 */
private val RankingGold = AppColors.actionGold
private val RankingDeepGold = AppColors.textGold
private val RankingDark = AppColors.textPrimary

// One row of the ranking list; the first six ranks get a gold badge.
@Composable
private fun RankingRow(
    rank: Int,
    user: RankingUser,
    alternate: Boolean,
    onClick: (RankingUser) -> Unit
) {
    // The caller sets alternate to stripe the rows. The test tag includes uid, so each user's row
    // can be found on its own in UI tests.
    Row(
        modifier = Modifier.Companion.fillMaxWidth()
            .heightIn(min = 68.dp)
            .background(if (alternate) Color(0xFFFAF8F4) else Color.Companion.White)
            .testTag("ranking_row_${user.uid}")
            .noRippleClickable { onClick(user) }
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Companion.CenterVertically
    ) {
        // The 24dp minimums keep a one-digit badge square, and a wider number such as 128 lets the
        // box grow. Rank 3 gets a 10% gold fill, while rank 7 gets a transparent one.
        Box(
            modifier = Modifier.Companion
                .widthIn(min = 24.dp)
                .heightIn(min = 24.dp)
                .clip(AppShapes.card)
                .background(
                    if (rank <= 6) RankingGold.copy(alpha = 0.10f) else Color.Companion.Transparent
                ),
            contentAlignment = Alignment.Companion.Center
        ) {
            // With softWrap off and one line, a multi-digit rank cannot break across lines inside
            // the small badge.
            Text(
                text = "$rank",
                color = if (rank <= 6) RankingDeepGold else AppColors.textSecondary,
                fontWeight = FontWeight.Companion.Bold,
                style = AppTypography.body,
                softWrap = false,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.Companion.width(AppSpacing.medium))
        // Tapping the avatar calls the same onClick with the same user as tapping the row.
        Avatar(
            avatar = user.avatar,
            size = 40.dp,
            borderColor = Color.Companion.Transparent,
            onClick = { onClick(user) }
        )
        Spacer(modifier = Modifier.Companion.width(AppSpacing.medium))
        // The fixed 130dp width keeps the experience column in line across rows, whatever the
        // length of the name.
        Column(
            modifier = Modifier.Companion.width(130.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Companion.Start
        ) {
            // If the nickname is blank after displayLegacyNickname, the uid is shown instead, so
            // uid 42 reads 用户42. Long names end in an ellipsis.
            Text(
                text = displayLegacyNickname(user.nickname).ifBlank { "用户${user.uid}" },
                color = RankingDark,
                fontWeight = FontWeight.Companion.Bold,
                style = AppTypography.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.Companion.height(AppSpacing.tiny))
            // Level 5 shows as Lv.5 in a small rounded tag.
            Text(
                text = "Lv.${user.level}",
                color = RankingDeepGold,
                fontWeight = FontWeight.Companion.Bold,
                modifier = Modifier.Companion
                    .heightIn(min = 13.dp)
                    .clip(AppShapes.tag)
                    .background(Color(0xFFFFF8E1))
                    .padding(horizontal = AppSpacing.compact),
                style = AppTypography.assistLabel
            )
        }
        // The weighted spacer takes all the width left over, which pushes the experience text to
        // the end of the row.
        Spacer(modifier = Modifier.Companion.weight(1f))
        // maxLines 1 keeps the formatted experience value on a single line.
        Text(
            text = formatNumber(user.experience),
            color = RankingDark,
            fontWeight = FontWeight.Companion.Bold,
            style = AppTypography.body,
            maxLines = 1
        )
    }
}
