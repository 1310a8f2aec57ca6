/*
 * Renders parts of the article search screen's user results: a footer for the user list, a handler
 * that turns a tap on the official account into an event, and a row that recommends that account.
 * The footer and the handler only read ArticleSearchState and report back through onEvent, so all
 * loading and navigation happen wherever that callback is handled. The recommendation row takes
 * its profile and click action from its caller.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.OtherUserProfile

@Composable
private fun UserResultsItemLambda(
    state: ArticleSearchState,
    onEvent: (ArticleSearchEvent) -> Unit,
    results: List<OtherUserProfile>,
    itemScope: LazyItemScope,
) {
    // The footer stays a button while more pages remain or the last load failed, so one LoadMore
    // event covers both paging and retry; once neither holds, the end block is shown instead.
    if (state.userHasMore || state.userError != null) {
        TextButton(
            onClick = { onEvent(ArticleSearchEvent.LoadMore) },
        ) {
            Text(
                text = if (state.userLoading) "加载中" else if (state.userError != null) "加载失败，点击重试" else "加载更多",
                style = AppTypography.body,
            )
        }
    } else {
        // The end block is told whether any users were found, e.g. zero results passes true.
        UserEndBlock(results.isEmpty())
    }
}

private fun UserResultsClickLambda(
    onEvent: (ArticleSearchEvent) -> Unit,
    state: ArticleSearchState,
) {
    // Only the official user's id is sent, so whoever handles the event must resolve the profile
    // from it.
    onEvent(ArticleSearchEvent.UserClicked(state.officialUser.id))
}

private val PrimaryText = AppColors.textPrimary
private val SecondaryText = AppColors.textSecondary

@Composable
private fun OfficialUserRecommendation(
    profile: OtherUserProfile,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("article_search_official_user")
            .noRippleClickable(onClick)
            .padding(AppSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = profile.avatarUrl,
            contentDescription = profile.nickname,
            modifier = Modifier
                .size(48.dp)
                .clip(AppShapes.circle)
                .background(AppColors.surfaceDisabled),
            contentScale = ContentScale.Crop,
        )
        // weight(1f) gives the text column all the width left after the 48dp avatar and the
        // spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill = false the nickname can shrink and ellipsize so the badge stays
                // visible, but it never stretches to push the badge to the far end.
                Text(
                    text = profile.nickname,
                    modifier = Modifier.weight(1f, fill = false),
                    color = PrimaryText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = AppTypography.sectionTitle,
                )
                OfficialAccountBadge(profile.id)
            }
            // A null or whitespace-only signature falls back to the fixed label, e.g. "  " shows
            // the label rather than blank space.
            Text(
                text = profile.signature?.takeIf { !it.isBlank() } ?: "官方账号",
                color = SecondaryText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = AppTypography.hint,
            )
        }
    }
}
