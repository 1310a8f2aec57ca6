/*
 * Renders the scrollable body of a video feed's comments sheet from a VideoFeedState snapshot,
 * picking exactly one of four branches on each recomposition. The caller owns the LazyListState
 * and both callbacks. This code only reads state and invokes onRetryComments or onLoadMoreComments
 * when the user taps a button. Nothing here starts a load-more on its own; the footer offers a
 * button only after a load-more error.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Used as the tint for both progress indicators, the full-height one and the footer one.
 */
private val VideoGold = Color(0xFFF8C008)

// List content of the comments sheet: the loading, error, empty and list states, and the
// footer that shows load-more progress, a retry button, or the end-of-list text.
@Composable
private fun BoxScope.CommentsPullToRefreshContent(
    listState: LazyListState,
    feedState: VideoFeedState,
    onRetryComments: () -> Unit,
    onLoadMoreComments: () -> Unit,
) {
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
    ) {
        // Branch order sets priority, so an initial load wins over everything else. For example,
        // if commentsLoading is true and three comments are already held, only the spinner item is
        // shown.
        when {
            feedState.commentsLoading -> {
                // Each placeholder has its own string key, so LazyColumn treats the loading, error
                // and empty items as distinct and does not reuse one's slot for another when the
                // state changes.
                item(key = "comments_loading") {
                    // fillParentMaxSize makes this single item span the whole viewport, so the
                    // spinner sits in the middle of the sheet rather than at its top.
                    Box(
                        modifier = Modifier.fillParentMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = VideoGold,
                            strokeWidth = AppBorders.progress,
                        )
                    }
                }
            }
            // The error blanks the list only when nothing has loaded. If comments exist, a
            // leftover commentsError falls through to the list branch and the old comments stay
            // visible.
            feedState.commentsError != null && feedState.comments.isEmpty() -> {
                item(key = "comments_error") {
                    Box(
                        modifier = Modifier.fillParentMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The whole message is the tap target, and tapping it repeats the
                        // first-page load through onRetryComments.
                        TextButton(
                            onClick = onRetryComments,
                        ) {
                            Text(
                                text = COMMENT_LOAD_FAILED_TEXT,
                                style = AppTypography.hint,
                            )
                        }
                    }
                }
            }
            // This branch is reached only when nothing is loading and there is no blocking error,
            // so an empty list here means the load succeeded with zero comments.
            feedState.comments.isEmpty() -> {
                item(key = "comments_empty") {
                    Box(
                        modifier = Modifier.fillParentMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "暂无评论",
                            color = AppColors.textHint,
                            style = AppTypography.hint,
                        )
                    }
                }
            }
            else -> {
                // Items are keyed by comment id, so feedState.comments must hold unique ids; a
                // duplicate key makes LazyColumn throw.
                items(
                    feedState.comments,
                    key = { it.id },
                ) { comment ->
                    CommentItem(comment = comment)
                }
                // The footer is always appended after the last comment, so it scrolls into view
                // only at the end of the list.
                item(key = "comments_footer") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = AppSpacing.medium),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The footer also goes by priority. A load-more in flight shows the
                        // spinner even if an earlier commentsLoadMoreError is still set.
                        when {
                            feedState.commentsLoadingMore -> {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = VideoGold,
                                    strokeWidth = AppBorders.progress,
                                )
                            }
                            // Tapping this button calls onLoadMoreComments directly to request the
                            // failed page again.
                            feedState.commentsLoadMoreError != null -> {
                                TextButton(
                                    onClick = onLoadMoreComments,
                                ) {
                                    Text(
                                        text = COMMENT_LOAD_MORE_RETRY_TEXT,
                                        style = AppTypography.hint,
                                    )
                                }
                            }
                            // When more pages remain and nothing is loading or failed, no branch
                            // matches. The footer box then stays empty but keeps its vertical
                            // padding.
                            !feedState.commentsHasMore -> {
                                Text(
                                    text = "没有更多评论了",
                                    color = AppColors.textHint,
                                    style = AppTypography.hint,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
