/*
 * Renders the avatar and status-message pieces of the ranking screen and works out where the
 * current user stands in a ranking. resolveCurrentRanking takes the top three and the remaining
 * users as separate lists. It treats them as one ranking in which the others list starts at rank
 * 4. It returns a CurrentRanking with the user's rank and how much experience they need to reach
 * the top ten, or an unranked entry, or null.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.live_default_avatar

@Composable
private fun Avatar(
    url: String,
    size: Dp,
    borderColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The image is clipped before the grey background is applied, so the fill is also circular.
    // Passing Color.Transparent means no 3dp ring is drawn at all.
    val avatarModifier = modifier
        .size(size)
        .clip(AppShapes.circle)
        .background(Color(0xFFE9E9E9))
        .then(
            if (borderColor != Color.Transparent) Modifier.border(3.dp, borderColor, AppShapes.circle)
            else Modifier
        )
        .noRippleClickable(onClick)
    // The same default avatar drawable is used as placeholder, error and fallback, so the circle
    // shows it while loading, on failure and when the model is null.
    AsyncImage(
        model = rememberCachedUrlImage(url),
        contentDescription = null,
        modifier = avatarModifier,
        placeholder = painterResource(Res.drawable.live_default_avatar),
        error = painterResource(Res.drawable.live_default_avatar),
        fallback = painterResource(Res.drawable.live_default_avatar),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun StatusText(
    s: String,
    modifier: Modifier = Modifier,
) {
    // Only the exact loading string gets a plain hint text with 40dp top padding; every other
    // string is shown through CommonStatusContent.
    when (s) {
        "加载中..." -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp)
                .then(modifier),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = s,
                style = AppTypography.body,
                color = AppColors.textHint,
            )
        }

        else -> {
            // The no-data string is fixed to EMPTY; any other string goes to inferCommonStatusType
            // with an empty first argument and itself as the second.
            val statusType = when (s) {
                "暂无数据" -> CommonStatusType.EMPTY
                else -> inferCommonStatusType("", s)
            }
            CommonStatusContent(
                statusType = statusType,
                modifier = modifier
                    .fillMaxWidth()
                    .padding(vertical = AppSpacing.section),
                title = when (s) {
                    "暂无数据" -> s
                    else -> null
                },
                message = when (s) {
                    "暂无数据" -> "这里暂时没有排行榜记录"
                    else -> s
                },
            )
        }
    }
}

fun resolveCurrentRanking(
    topThree: List<RankingUser>,
    others: List<RankingUser>,
    currentUserId: Long?,
    currentUser: RankingUser? = null,
): CurrentRanking? {
    // currentUser's uid wins if it is positive, then currentUserId if positive; a zero, negative
    // or null id on both sides yields null.
    val currentUid = currentUser?.uid?.takeIf { it > 0L } ?: currentUserId?.takeIf { it > 0L } ?: return null
    val topThreeIndex = topThree.indexOfFirst { it.uid == currentUid }
    if (topThreeIndex >= 0) {
        // Ranks follow list order, so index 0 is rank 1; a top-three user is already in the top
        // ten, so the gap is 0.
        return CurrentRanking(
            rank = topThreeIndex + 1,
            user = topThree[topThreeIndex],
            gapToTopTen = 0L,
        )
    }
    val otherIndex = others.indexOfFirst { it.uid == currentUid }
    if (otherIndex >= 0) {
        // others starts at rank 4, so index 6 holds rank 10.
        val absoluteRank = otherIndex + 4
        // The gap is computed only for ranks above 10 and only when others has at least 7 entries.
        // Example: rank 10 has 500 experience and the user at index 9 (rank 13) has 320, so the
        // gap is 180. The coerceAtLeast call keeps it from going negative.
        val topTenExperience = others.getOrNull(6)?.experience
        val gapToTopTen = if (absoluteRank > 10 && topTenExperience != null) {
            (topTenExperience - others[otherIndex].experience).coerceAtLeast(0L)
        } else {
            // Ranks 4 to 10 are already inside the top ten.
            0L
        }
        return CurrentRanking(
            rank = absoluteRank,
            user = others[otherIndex],
            gapToTopTen = gapToTopTen,
        )
    }
    // A user found in neither list gets rank and gap null, but only if currentUser was supplied
    // and its uid is the resolved one; otherwise the result is null.
    return currentUser
        ?.takeIf { it.uid == currentUid }
        ?.let { currentUser ->
            CurrentRanking(
                rank = null,
                user = currentUser,
                gapToTopTen = null,
            )
        }
}
