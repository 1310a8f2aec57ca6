/*
 * Draws one podium slot of a ranking screen from a nullable RankingUser. File-level colors and
 * text styles come from the app theme. PodiumItem stacks an avatar with a rank badge overlapping
 * its bottom edge, then the name, a level chip and the formatted experience. A null user gets a
 * fixed-height spacer instead of content. Tapping the avatar passes the user back through onClick.
 * Each test tag includes the rank so every slot can be targeted on its own.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTextStyles
import com.garderex.userapp.core.util.displayLegacyNickname

/**
 * Aliases for theme colors. RankingDark is used only for the rank-1 badge text; the other ranks
 * get white text.
 */
private val RankingGold = AppColors.actionGold
private val RankingDeepGold = AppColors.textGold
private val RankingDark = AppColors.textPrimary

/**
 * The styles are copied once at file level, so every recomposition reuses the same instances. Name
 * and secondary text are fixed at 12sp, and the level text has its letter spacing set to zero.
 */
private val PodiumNameStyle = AppTextStyles.secondaryStrong.copy(fontSize = 12.sp)
private val PodiumLevelStyle = AppTextStyles.microStrong.copy(letterSpacing = 0.sp)
private val PodiumSecondaryStyle = AppTextStyles.micro.copy(fontSize = 12.sp)
private val PodiumRankStyle = AppTextStyles.sectionTitle

// Podium entry: the avatar, the rank badge, and the name, level and experience texts.
@Composable
private fun PodiumItem(
    user: RankingUser?,
    rank: Int,
    accent: Color,
    avatarSize: Dp,
    modifier: Modifier,
    onClick: (RankingUser) -> Unit,
) {
    // The density is needed to turn the rank style's sp line height into dp for the badge height.
    val density = LocalDensity.current
    // The badge fits the rank text's line height, but is never shorter than 16dp.
    val badgeHeight = with(density) {
        PodiumRankStyle.lineHeight.toDp() + AppSpacing.tiny
    }.coerceAtLeast(16.dp)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty slot still takes vertical space. Its placeholder is 12dp taller for rank 1 than
        // for the other ranks.
        if (user == null) {
            Spacer(Modifier.height(if (rank == 1) 142.dp else 130.dp))
        } else {
            // offset only moves the badge where it is drawn, not its size in layout, so this box
            // reserves avatarSize + badgeHeight itself. For example, a 64dp avatar and a 20dp
            // badge give an 84dp box, with the badge top at 64dp minus AppSpacing.small.
            Box(
                modifier = Modifier
                    .height(avatarSize + badgeHeight)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                Avatar(
                    url = user.avatar,
                    size = avatarSize,
                    border = accent,
                    onClick = { onClick(user) },
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .testTag("ranking_podium_avatar_$rank"),
                )
                // The badge overlaps the avatar's bottom by AppSpacing.small. The 23dp minimum
                // width keeps short rank numbers looking like a pill. Clip and background come
                // before padding, so the padding is filled with the accent color.
                Box(
                    modifier = Modifier
                        .widthIn(min = 23.dp)
                        .height(badgeHeight)
                        .align(Alignment.TopCenter)
                        .offset(y = avatarSize - AppSpacing.small)
                        .clip(AppShapes.pill)
                        .background(accent)
                        .testTag("ranking_podium_badge_$rank")
                        .padding(horizontal = AppSpacing.small),
                    contentAlignment = Alignment.Center,
                ) {
                    // Rank 1 gets dark text on its accent; every other rank gets white.
                    Text(
                        text = rank.toString(),
                        color = if (rank == 1) RankingDark else Color.White,
                        maxLines = 1,
                        style = PodiumRankStyle,
                    )
                }
            }
            Spacer(Modifier.height(AppSpacing.small))
            // The nickname goes through displayLegacyNickname first. If the result is blank, a
            // label built from the uid is shown instead, so the name line is never empty.
            val displayName = displayLegacyNickname(user.nickname).ifBlank { "用户${user.uid}" }
            Text(
                text = displayName,
                color = Color(0xFFFFFDF0),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = PodiumNameStyle,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("ranking_podium_name_$rank"),
            )
            Spacer(Modifier.height(AppSpacing.micro))
            // The chip is clipped before its translucent fill, and its border uses the same tag
            // shape, so the fill and the outline match.
            Text(
                text = "Lv.${user.level}",
                color = RankingGold,
                style = PodiumLevelStyle,
                modifier = Modifier
                    .heightIn(min = 13.dp)
                    .clip(AppShapes.tag)
                    .background(Color.White.copy(alpha = 0.1f))
                    .border(AppBorders.standard, Color.White.copy(alpha = 0.15f), AppShapes.tag)
                    .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.hairline)
            )
            Spacer(Modifier.height(AppSpacing.micro))
            // The experience value is turned into text by formatNumber before it is shown.
            Text(
                text = formatNumber(user.experience),
                color = RankingDeepGold.copy(alpha = 0.9f),
                style = PodiumSecondaryStyle,
                modifier = Modifier.testTag("ranking_podium_value_$rank"),
            )
        }
    }
}
