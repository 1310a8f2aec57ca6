/*
 * Renders the notes area of a user's personal page from a UserPersonalState, choosing between a
 * full-height loading spinner, a retry button, an empty state or a two-column grid of note cards.
 * The caller owns the state and the callbacks: article taps report the article id, onRetry handles
 * a failed first load, and onRetryLoadMore handles a failed page append. Once any articles exist,
 * the grid is always shown, and loading or error flags only affect the footer below it.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * These colors are internal so other files in the module can share them; ProfileNotesContent
 * itself uses them for the spinners and the end-of-list hint.
 */
internal val ProfileGold = AppColors.actionGold
internal val ProfileGray = AppColors.textHint

/**
 * This is the background behind the note grid only; the placeholder boxes above it draw no
 * background.
 */
private val ProfilePage = Color(0xFFF5F5F5)

@Composable
private fun ProfileNotesContent(
    state: UserPersonalState,
    onArticleClick: (Long) -> Unit,
    onRetry: () -> Unit,
    onRetryLoadMore: () -> Unit
) {
    // The branch order is a priority: a first load in progress wins over a stale error, and an
    // error wins over the empty message. Each of these three branches requires an empty list, so
    // paging problems never replace notes already shown.
    when {
        state.loading && state.articles.isEmpty() -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(564.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(AppSizes.progress),
                    color = ProfileGold,
                    strokeWidth = AppBorders.progress
                )
            }
        }

        // This button calls onRetry, which is meant for the initial load, not onRetryLoadMore.
        state.error != null && state.articles.isEmpty() -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(564.dp),
                contentAlignment = Alignment.Center
            ) {
                TextButton(onClick = onRetry) { Text("重试") }
            }
        }

        state.articles.isEmpty() -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(564.dp),
                contentAlignment = Alignment.TopStart
            ) {
                CommonEmptyState(
                    title = "暂无内容",
                    subtitle = "该用户还没有发布任何笔记"
                )
            }
        }

        else -> {
            // Two-column staggered grid: even indices on the left, odd on the right.
            val grid = state.articles
                .withIndex()
                .toList()
            // The split keeps each article's position in the full list, not in its column. With
            // five articles, the left column gets indices 0, 2 and 4 and the right gets 1 and 3.
            // creatorNoteCoverHeight is passed that full-list index.
            val leftColumn = grid.filter { it.index % 2 == 0 }
            val rightColumn = grid.filter { it.index % 2 != 0 }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ProfilePage)
                    .padding(UserPersonalLayout.noteGridPadding)
                    .testTag("user_personal_notes"),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(UserPersonalLayout.noteColumnGap)
                ) {
                    Column(
                        modifier = Modifier.width(UserPersonalLayout.noteColumnWidth),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
                    ) {
                        // Each click lambda is remembered with onArticleClick and the IndexedValue
                        // as keys. IndexedValue is a data class, so the lambda is rebuilt only
                        // when the callback, the index or the article stops comparing equal.
                        leftColumn.forEach { indexedArticle ->
                            ProfileNoteCard(
                                article = indexedArticle.value,
                                coverHeight = creatorNoteCoverHeight(indexedArticle.index),
                                onClick = remember(onArticleClick, indexedArticle) { { onArticleClick(indexedArticle.value.id) } }
                            )
                        }
                    }
                    Column(
                        modifier = Modifier.width(UserPersonalLayout.noteColumnWidth),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
                    ) {
                        rightColumn.forEach { indexedArticle ->
                            ProfileNoteCard(
                                article = indexedArticle.value,
                                coverHeight = creatorNoteCoverHeight(indexedArticle.index),
                                onClick = remember(onArticleClick, indexedArticle) { { onArticleClick(indexedArticle.value.id) } }
                            )
                        }
                    }
                }
                // The minimum height keeps the footer's space steady while its content switches
                // among a spinner, a retry button, the end hint or nothing.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner is checked before the error, so a retry in progress hides the
                    // old error. When more pages remain and nothing is loading or failed, no
                    // branch matches and the footer stays blank.
                    when {
                        state.loadingMore -> CircularProgressIndicator(
                            modifier = Modifier.size(AppSizes.progressMedium),
                            color = ProfileGold,
                            strokeWidth = AppBorders.progress
                        )
                        state.loadMoreError != null -> TextButton(onClick = onRetryLoadMore) { Text("重试") }
                        !state.hasMore -> Text(
                            text = "暂无更多",
                            color = ProfileGray,
                            style = AppTypography.hint
                        )
                    }
                }
            }
        }
    }
}
