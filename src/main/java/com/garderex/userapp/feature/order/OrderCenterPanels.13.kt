/*
 * Chooses what the order center shows from a few flags: a centered spinner, a failure panel with
 * retry, an empty panel, or the caller's list followed by a footer item. A pull-to-refresh wrapper
 * surrounds every one of these states. The caller owns all state and callbacks, and these
 * composables only read flags and forward taps. The footer reports paging state with its own
 * flags, separate from the first-load ones.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// The order list body with its loading, error, empty and footer states,
// plus the empty-state panel.
private val CardBg = AppColors.surface

/**
 * The full-screen states appear only while isEmpty is true. Once items exist, the list is drawn
 * and errorMessage is not shown here; only the footer reacts to load-more trouble.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun OrderCenterListBody(
    isLoading: Boolean,
    isRefreshing: Boolean,
    isEmpty: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    onExplore: () -> Unit,
    listSpacing: Dp,
    listState: LazyListState,
    contentPadding: PaddingValues,
    listContent: LazyListScope.() -> Unit,
    footerHeight: Dp?,
    isLoadingMore: Boolean,
    loadMoreError: String?,
    onLoadMoreRetry: () -> Unit,
    hasMore: Boolean,
    onRefresh: () -> Unit,
) {
    // Putting the wrapper outside the state switch lets the user pull to refresh from the spinner,
    // failure and empty screens as well as from the list.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order is the priority. Take isEmpty true, isRefreshing true and errorMessage
            // set: the first branch matches, so the spinner shows instead of the failure panel.
            when {
                (isLoading || isRefreshing) && isEmpty -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = Gold,
                    )
                }
                // This branch is reached only when neither isLoading nor isRefreshing is true.
                // errorMessage becomes the panel's description, and the action calls onRetry.
                errorMessage != null && isEmpty -> {
                    CommonStatusContent(
                        type = CommonStatusType.LOAD_FAILED,
                        onAction = onRetry,
                        modifier = Modifier
                            .fillMaxSize()
                            .background(CardBg),
                        description = errorMessage,
                        actionText = "重试",
                    )
                }
                // This branch shows the empty panel when nothing is loading and there is no error,
                // and its button calls onExplore.
                isEmpty -> {
                    OrderCenterEmptyState(onAction = onExplore)
                }
                else -> {
                    // The list is chosen whenever isEmpty is false, even while loading or
                    // refreshing, so existing rows stay visible during a reload.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = contentPadding,
                        verticalArrangement = Arrangement.spacedBy(listSpacing),
                    ) {
                        // The caller's items come first, so the footer item below is always the
                        // last row.
                        listContent()
                        // Footer: load-more progress, retry, or end-of-list hint
                        item {
                            Box(
                                modifier = if (footerHeight != null) {
                                    // A fixed footerHeight keeps the row the same height whichever
                                    // footer state is showing.
                                    Modifier.fillMaxWidth().height(footerHeight)
                                } else {
                                    // Without a fixed height, the row's height comes from its
                                    // content plus the padding.
                                    Modifier.fillMaxWidth().padding(AppSpacing.medium)
                                },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Priority is loading over error over end-of-list. With hasMore
                                // true, no error and nothing loading, no branch matches, so the
                                // row is drawn empty but still takes its height or padding.
                                when {
                                    isLoadingMore -> {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(AppSizes.progressButton),
                                            color = Gold,
                                            strokeWidth = AppBorders.progress,
                                        )
                                    }
                                    loadMoreError != null -> {
                                        TextButton(onClick = onLoadMoreRetry) {
                                            Text(text = "重试", color = Gold)
                                        }
                                    }
                                    !hasMore -> {
                                        Text(
                                            text = "我也是有底线的",
                                            color = TextHint,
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
    }
}

/**
 * The default onAction does nothing, so callers that give no action get a button that has no
 * effect.
 */
@Composable
fun OrderCenterEmptyState(onAction: () -> Unit = {}) {
    CommonStatusContent(
        type = CommonStatusType.EMPTY,
        onAction = onAction,
        modifier = Modifier
            .fillMaxSize()
            .background(CardBg),
        title = "暂无订单",
        description = "您还没有相关订单，去逛逛吧",
        actionText = "去逛逛",
    )
}

/**
 * This hint color is used only for the end-of-list text.
 */
private val TextHint = Color(0xFFA7ADB7)
/**
 * This accent color is shared by both spinners and the load-more retry label.
 */
private val Gold = AppColors.actionGold
