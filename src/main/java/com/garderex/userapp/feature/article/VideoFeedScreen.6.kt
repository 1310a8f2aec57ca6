/*
 * Renders the comment panel for a video feed as a fixed-height column with a header, a refreshable
 * list and an input row, all driven by a read-only VideoFeedState. The input text is owned by the
 * caller and arrives through inputText and onInputChange. Every user action (refresh, load more,
 * send, dismiss) is passed back out through callbacks and never changes state here. The list picks
 * one of several bodies from the loading, loaded and failed flags together with the comment list.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.VideoArticle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Accent color of the send button.
private val VideoGold = androidx.compose.ui.graphics.Color(0xFFF8C008)

// Content of the comments sheet: title bar, refreshable comment list and input row.
@Composable
private fun ColumnScope.videoCommentsSheetContent(
    state: VideoFeedState,
    listState: LazyListState,
    inputText: String,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet takes 68% of the available height, for example about 544dp of an 800dp parent,
    // whatever the number of comments.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.68f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
        ) {
            // The count is looked up in the video list by commentsVideoId and falls back to 0 when
            // no video matches. For example, with commentsVideoId 7 and video 7 holding
            // commentCount 12, the title shows 12.
            val commentCount = state.videos.firstOrNull { it.id == state.commentsVideoId }?.commentCount ?: 0L
            Text(
                text = "$commentCount 条评论",
                color = AppColors.textBody,
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.Center),
            )
            // The close glyph gets a 40dp tap target and calls onDismiss with no ripple.
            Text(
                text = "×",
                color = AppColors.textBody,
                style = AppTypography.largeSymbol,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = AppSpacing.medium)
                    .size(40.dp)
                    .noRippleClickable(onClick = onDismiss),
            )
        }
        // weight(1f) gives the list all the height left after the header and input row, so the
        // input stays at the bottom of the sheet.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The pull indicator is driven only by commentsRefreshing, so it stays visible until
            // the caller clears that flag.
            PullToRefreshBox(
                isRefreshing = state.commentsRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // listState comes from the caller, so the scroll position is kept across
                // recompositions and the caller can read it.
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(
                        horizontal = AppSpacing.medium,
                        vertical = AppSpacing.small,
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The branches are tested in order. Before any load has started, a placeholder
                    // is shown. While loading with no comments, an inline loader is shown. Once
                    // loaded with no comments, an empty or failure message is shown. In every
                    // other case the list is shown, so a refresh with comments already loaded
                    // keeps them visible.
                    if (!state.loadingComments && !state.commentsLoaded) {
                        item {
                            EmptyState(
                                message = "正在加载评论",
                                modifier = Modifier.fillParentMaxWidth(),
                            )
                        }
                    } else if (state.loadingComments && state.comments.isEmpty()) {
                        item { InlineLoading("正在加载评论...") }
                    } else if (state.commentsLoaded && state.comments.isEmpty()) {
                        // Only the failure case offers a retry action, and that action reuses
                        // onRefresh.
                        item {
                            EmptyState(
                                message = if (state.commentsLoadFailed) "评论加载失败，请重新查看" else "还没有评论",
                                actionText = if (state.commentsLoadFailed) "重试加载" else null,
                                onAction = if (state.commentsLoadFailed) onRefresh else null,
                                modifier = Modifier.fillParentMaxWidth(),
                            )
                        }
                    } else {
                        // Keys are comment ids, so ids must be unique within state.comments,
                        // because duplicate keys make LazyColumn throw. The single contentType
                        // lets all rows share recycled compositions.
                        items(
                            items = state.comments,
                            key = { comment -> comment.id },
                            contentType = { "video_comment" },
                        ) { comment ->
                            CommentRow(
                                comment = comment,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .semantics(mergeDescendants = true) {},
                            )
                        }
                        // The footer shows the loader while a page is loading and the button only
                        // when more comments exist and none are loading. In this code onLoadMore
                        // is called only from this button.
                        if (state.loadingCommentsMore) {
                            item { InlineLoading("正在加载更多评论...") }
                        } else if (state.commentsHasMore) {
                            item {
                                TextButton(onClick = onLoadMore) {
                                    Text("加载更多评论")
                                }
                            }
                        }
                    }
                }
            }
        }
        // navigationBarsPadding keeps the input row above the system navigation bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onSend takes no arguments, so the caller must use the text it holds as inputText.
            VideoCommentInput(
                text = inputText,
                onValueChange = onInputChange,
                onSend = onSend,
                enabled = true,
                modifier = Modifier.weight(1f).height(44.dp),
            )
            // The send button is fixed at 68dp wide, and its 44dp minimum height matches the input
            // field.
            Box(
                modifier = Modifier
                    .width(68.dp)
                    .heightIn(min = 44.dp)
                    .clip(AppShapes.card)
                    .background(VideoGold)
                    .noRippleClickable {
                        // Ignore taps while a comment is being submitted.
                        if (!state.commentSubmitting) {
                            onSend()
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "发送",
                    color = Color.White,
                    style = AppTypography.compactAction,
                )
            }
        }
    }
}
