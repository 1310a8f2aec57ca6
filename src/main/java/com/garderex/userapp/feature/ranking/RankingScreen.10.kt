/*
 * Renders the signed-in user's own ranking as one row: rank number, avatar, nickname with a "ME"
 * tag, level badge, and experience with a hint line on the right. Data comes only from the passed
 * CurrentRanking, and it keeps no state of its own. Taps on the row or on the avatar both call the
 * same onClick, so the caller decides what a tap does.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.displayLegacyNickname

/**
 * Aliases of the shared theme colors, so the ranking styling follows any theme change.
 */
private val RankingGold = AppColors.actionGold
private val RankingDeepGold = AppColors.textGold
private val RankingDark = AppColors.textPrimary

/**
 * Takes everything it shows from ranking.user, plus ranking.rank and ranking.hint; a null rank or
 * hint still produces a complete row.
 */
@Composable
private fun MyRankingBar(
    ranking: CurrentRanking,
    onClick: () -> Unit
) {
    // Modifier order matters here: shadow comes before background so the shadow draws around the
    // surface. Padding comes last, so it is inner spacing and does not shrink the area that
    // noRippleClickable covers.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .shadow(AppElevation.floating, ambientColor = Color(0x1FFFD032), spotColor = Color(0x1FFFD032))
            .background(AppColors.surface)
            .border(AppBorders.standard, RankingGold.copy(alpha = 0.3f))
            .testTag("ranking_my_ranking")
            .noRippleClickable(onClick = onClick)
            .padding(horizontal = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null rank shows "--". The 24dp minimum width keeps short ranks aligned, and
        // softWrap=false with maxLines=1 lets a longer rank such as "1024" widen the cell instead
        // of wrapping.
        Text(
            text = ranking.rank?.toString() ?: "--",
            modifier = Modifier.widthIn(min = 24.dp),
            style = AppTypography.body,
            color = RankingDark,
            fontWeight = FontWeight.Black,
            softWrap = false,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(AppSpacing.medium))
        // The avatar gets the same onClick as the row, so tapping it behaves like tapping anywhere
        // else.
        Avatar(ranking.user.avatar, 42.dp, Color.Transparent, onClick = onClick)
        Spacer(modifier = Modifier.width(AppSpacing.medium))
        // weight(1f) gives this column all the width left between the avatar and the experience
        // column, pushing the experience to the far end.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name has weight(1f) inside the inner Row, so a long nickname is ellipsized
                // while the "ME" tag keeps its full width.
                Text(
                    // Fall back to a uid-based name when the nickname is blank
                    text = displayLegacyNickname(ranking.user.nickname).ifBlank { "用户${ranking.user.uid}" },
                    style = AppTypography.body,
                    color = RankingDark,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(AppSpacing.compact))
                Box(
                    modifier = Modifier
                        .heightIn(min = 12.dp)
                        .clip(AppShapes.tag)
                        .background(Color(0xFFE5E5E5))
                        .padding(horizontal = AppSpacing.compact),
                    contentAlignment = Alignment.Center
                ) {
                    Text("ME", style = AppTypography.assistLabel, color = AppColors.textSecondary, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(modifier = Modifier.height(AppSpacing.micro))
            // The level label is drawn as a small tag; only the number comes from data, for
            // example level 7 shows "Lv.7".
            Text(
                "Lv.${ranking.user.level}",
                modifier = Modifier
                    .heightIn(min = 13.dp)
                    .clip(AppShapes.tag)
                    .background(Color(0xFFFFF8E1))
                    .padding(horizontal = AppSpacing.compact),
                style = AppTypography.assistLabel,
                color = RankingDeepGold,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.width(AppSpacing.small))
        Column(horizontalAlignment = Alignment.End) {
            // The experience is passed through formatNumber before display and sits right-aligned
            // above the hint.
            Text(
                formatNumber(ranking.user.experience),
                color = RankingDark,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle
            )
            (ranking.hint ?: "排名暂不可用")?.let {
                // This line always renders, because the elvis supplies fallback text when hint is
                // null. Keeping the spacer inside the block means the gap appears only together
                // with the text.
                Spacer(modifier = Modifier.height(AppSpacing.micro))
                Text(it, style = AppTypography.assistLabel, color = AppColors.textSecondary, maxLines = 1)
            }
        }
    }
}
