/*
 * Shows a paged list of note-audit notices, each marked as not passed, with pull-to-refresh, a
 * retry path and automatic loading of further pages. MessageAuditScreen wires
 * MessageAuditViewModel to the UI. It sends Load once, turns ShowToast effects into snackbars, and
 * maps each callback to an event. MessageAuditContent picks one of four page states from
 * MessageAuditState. MessageAuditList renders the notices plus a single footer and watches the
 * scroll position to request more pages. Every change flows back as new state from the view model;
 * nothing here keeps its own copy of the data.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.MessageAuditNotice

/**
 * Screen-local aliases over the shared theme palette; only the two colors of the rejected tag are
 * literals.
 */
private val AuditPageBackground = AppColors.background
private val AuditPageText = AppColors.textPrimary
private val AuditDescriptionText = AppColors.textSecondary
private val AuditTimeText = AppColors.textHint
private val AuditBorder = AppColors.border
private val AuditRejectedText = Color(0xFFE84C3D)
private val AuditRejectedBackground = Color(0xFFFFEBEB)

@Composable
fun MessageAuditScreen(
    viewModel: MessageAuditViewModel,
    onBack: () -> Unit,
    onArticleClick: (Long) -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the view model, so Load is sent once per view model instance rather than on every
    // recomposition. The collect call then suspends for as long as this effect lives. showSnackbar
    // suspends until the snackbar is dismissed, so later effects wait their turn. Effects other
    // than ShowToast are ignored.
    LaunchedEffect(viewModel) {
        viewModel.sendEvent(MessageAuditEvent.Load)
        viewModel.effect.collect { effect ->
            if (effect is MessageAuditEffect.ShowToast) {
                snackbarHostState.showSnackbar(effect.message)
            }
        }
    }

    // The snackbar host is declared after the content, so it draws on top of it, centred over the
    // page.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
        MessageAuditContent(
            state = uiState,
            onBack = onBack,
            onArticleClick = onArticleClick,
            onRefresh = { viewModel.sendEvent(MessageAuditEvent.Refresh) },
            onRetry = { viewModel.sendEvent(MessageAuditEvent.Retry) },
            onLoadMore = { viewModel.sendEvent(MessageAuditEvent.LoadMore) },
        )
        AppSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(androidx.compose.ui.Alignment.Center),
        )
    }
}

@Composable
fun MessageAuditContent(
    state: MessageAuditState,
    onBack: () -> Unit,
    onArticleClick: (Long) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
) {
    AppPageScaffold(
        title = "笔记审核",
        "message_audit",
        onBack = onBack,
        modifier = Modifier.testTag("message_audit_screen"),
        containerColor = AuditPageBackground,
        topBarLayout = AppTopBarDefaults.standard44(),
        systemBars = AppPageSystemBars(
            minStatusBarHeight = 44.dp,
            minNavigationBarHeight = messageLogisticsBottomBarHeight(),
        ),
        maxContentWidth = 390.dp,
    ) {
        // The refresh indicator follows state.refreshing from the view model, so it stays visible
        // until the view model clears that flag.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Branch order matters, because the spinner and the error page only replace the list
            // while no notices are loaded. For example, if a refresh fails with 20 notices already
            // shown, the list stays and the error never hides it.
            when {
                // A load that starts with items present does not show this spinner; only
                // pull-to-refresh or the footer reflect it.
                state.loading && state.items.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = androidx.compose.ui.Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color(0xFFF8D459),
                        )
                    }
                }

                // state.error is known non-null here, so it can be passed directly as the
                // description.
                state.error != null && state.items.isEmpty() -> {
                    CommonStatusContent(
                        type = CommonStatusType.LOAD_FAILED,
                        onAction = onRetry,
                        modifier = Modifier.fillMaxSize(),
                        title = "加载失败",
                        description = state.error,
                        actionLabel = "重新加载",
                    )
                }

                // Reached only when not loading and without an error, i.e. a successful load that
                // returned nothing.
                state.items.isEmpty() -> {
                    CommonEmptyState(title = "暂无审核消息", description = "笔记审核结果会显示在这里")
                }

                else -> {
                    MessageAuditList(
                        state = state,
                        onArticleClick = onArticleClick,
                        onRetry = onRetry,
                        onLoadMore = onLoadMore,
                    )
                }
            }
        }
    }
}

@Composable
private fun MessageAuditList(
    state: MessageAuditState,
    onArticleClick: (Long) -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
) {
    val listState = rememberLazyListState()
    // Requests the next page once the user scrolls near the end of the loaded notices.
    val shouldLoadMore by remember(
        listState,
        state.items.size,
        state.hasMore,
        state.loading,
        state.refreshing,
        state.loadingMore,
        state.loadMoreError,
    ) {
        // Reading listState.layoutInfo makes this recompute on every scroll frame. Readers are
        // only notified when the resulting boolean actually flips.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // -1 when nothing is laid out, for example before the first measure pass.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // totalItemCount counts every lazy item, including the footer, while loadedItemCount
            // counts notices only. With 20 notices and a loading-more row, the two values are 21
            // and 20. The scrolled flag lets the helper tell a list the user has moved from one
            // still at its initial position.
            shouldAutoLoadMessageNotices(
                lastVisibleItemIndex = lastVisibleIndex,
                totalItemsCount = layoutInfo.totalItemsCount,
                itemCount = state.items.size,
                userHasScrolled = listState.firstVisibleItemIndex > 0 ||
                    listState.firstVisibleItemScrollOffset > 0,
                hasMore = state.hasMore,
                loading = state.loading,
                refreshing = state.refreshing,
                loadingMore = state.loadingMore,
                hasLoadMoreError = state.loadMoreError != null,
            )
        }
    }

    // Keyed on the boolean, so onLoadMore fires when the value becomes true, not on every frame it
    // stays true. Another request needs it to drop to false and rise again.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            onLoadMore()
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("message_social_list"),
        state = listState,
        contentPadding = PaddingValues(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
    ) {
        // Keys are notice ids, so ids must be unique within the list, since duplicate keys make
        // LazyColumn throw. Stable keys also keep the scroll position steady when a refresh
        // reorders or prepends notices.
        itemsIndexed(state.items, key = { _, notice -> notice.id }) { index, notice ->
            MessageAuditCard(
                notice = notice,
                index = index,
                onClick = {
                    notice.bookId
                        ?.takeIf { it > 0L }
                        ?.let(onArticleClick)
                },
                modifier = Modifier.testTag("message_social_card_$index"),
            )
        }
        when {
            // At most one footer is shown. Loading-more wins over an error, and an error wins over
            // the end-of-list marker. While more pages exist and nothing is pending, no footer is
            // added.
            state.loadingMore -> {
                item(key = "loading-more") {
                    MessageNoticeLoadMoreContent(loading = true)
                }
            }

            state.loadMoreError != null -> {
                item(key = "load-more-error") {
                    // The whole row is the retry target; it calls the same onRetry used by the
                    // full-page error.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clickable(onClick = onRetry),
                        contentAlignment = androidx.compose.ui.Alignment.Center,
                    ) {
                        Text(
                            text = "加载失败，点击重试",
                            color = AuditTimeText,
                            style = AppTypography.hint,
                        )
                    }
                }
            }

            !state.hasMore -> {
                item(key = "no-more") {
                    MessageNoticeLoadMoreContent(loading = false, hasMore = false)
                }
            }
        }
    }
}

@Composable
private fun MessageAuditCard(
    notice: MessageAuditNotice,
    index: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clicking is enabled only for a positive bookId, matching the guard in the list's onClick.
    // Cards without an article then show no ripple, and the callback never receives zero or a
    // negative id.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 95.dp)
            .background(AppColors.surface, AppShapes.largeCard)
            .border(AppBorders.standard, AuditBorder, AppShapes.largeCard)
            .clickable(
                enabled = notice.bookId != null && notice.bookId > 0L,
                onClick = onClick,
            )
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 18.dp),
            verticalAlignment = androidx.compose.ui.Alignment.Top,
        ) {
            // The fixed 240dp width, plus the weighted spacer after it, pushes the status tag to
            // the right edge. A long title is ellipsized on one line instead of squeezing the tag.
            Text(
                text = "审核拒绝了你的笔记",
                modifier = Modifier.width(240.dp),
                color = AuditPageText,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.sectionTitle,
            )
            Spacer(modifier = Modifier.weight(1f))
            // Aligned to the bottom of the row, so a taller title line keeps the tag level with
            // its baseline area. The index-based test tag matches the card tag's numbering.
            Box(
                modifier = Modifier
                    .align(androidx.compose.ui.Alignment.Bottom)
                    .width(49.dp)
                    .heightIn(min = 17.dp)
                    .background(AuditRejectedBackground, AppShapes.tag)
                    .testTag("message_audit_status_$index"),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) {
                Text(
                    text = "未通过",
                    color = AuditRejectedText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = AppTypography.assistLabel,
                )
            }
        }
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 33.dp),
        ) {
            // The reason is cut to one line; the full text is not shown on this screen.
            Text(
                text = notice.reason,
                color = AuditDescriptionText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.body,
            )
            Spacer(modifier = Modifier.height(AppSpacing.tiny))
            // createTime is shown exactly as received, with no date formatting.
            Text(
                text = notice.createTime,
                color = AuditTimeText,
                maxLines = 1,
                style = AppTypography.assistLabel,
            )
        }
    }
}
