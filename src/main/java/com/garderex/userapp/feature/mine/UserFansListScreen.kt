/*
 * Shows a following or fans list of users, with pull-to-refresh, paging as the user scrolls, and a
 * follow chip whose unfollow action asks for confirmation first. UserFansListScreen reads the view
 * model's uiState and turns every user action into a UserFansListEvent. It shows ShowMessage
 * effects in a snackbar. UserFollowListContent and the private composables below it take state and
 * callbacks only; their one piece of local state is the user waiting in the unfollow dialog.
 * FollowListBody picks between a full-screen loading, error or empty item and the real rows, and
 * it asks for the next page through shouldAutoLoadUserFans.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FollowUser
import com.garderex.userapp.navigation.AppRoutes

/**
 * Connects the view model to the content. The content never touches the view model, so it can be
 * shown with a hand-built state.
 */
@Composable
fun UserFansListScreen(
    viewModel: UserFansListViewModel,
    initialTab: FansTab = FansTab.FOLLOWING,
    onBack: () -> Unit = {},
    onUserClick: (Long) -> Unit = {},
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Sends Init on first composition and again whenever initialTab changes, so the view model
    // always learns which tab to load.
    LaunchedEffect(initialTab) { viewModel.sendEvent(UserFansListEvent.Init(initialTab)) }
    // Keyed on viewModel, so the collector runs for as long as this view model is shown.
    // showSnackbar suspends until the snackbar goes away, so the next effect is handled only after
    // the current message finishes.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { effect ->
            if (effect is UserFansListEffect.ShowToast) {
                snackbarHostState.showSnackbar(effect.message)
            }
        }
    }
    // The snackbar host is drawn after the content inside the same Box, so it sits above the list,
    // centred.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        UserFollowListContent(
            state = state,
            onBack = onBack,
            onUserClick = onUserClick,
            onToggleFollow = { viewModel.sendEvent(UserFansListEvent.ToggleFollow(it)) },
            onRefresh = { viewModel.sendEvent(UserFansListEvent.Refresh) },
            onRetry = { viewModel.sendEvent(UserFansListEvent.Retry) },
            onLoadMore = { viewModel.sendEvent(UserFansListEvent.LoadMore) },
        )
        AppSnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.Center))
    }
}

/**
 * Page chrome plus unfollow confirmation. Every action except unfollowing passes straight through
 * to the caller.
 */
@Composable
fun UserFollowListContent(
    state: UserFansListState,
    onBack: () -> Unit,
    onUserClick: (Long) -> Unit,
    onToggleFollow: (Long) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the user whose unfollow is waiting for confirmation; null means no dialog. It lives in
    // remember, so it belongs to this composition and not to the view model.
    var dialogUser by remember { mutableStateOf<FollowUser?>(null) }
    AppPageScaffold(
        title = if (state.tab == FansTab.FOLLOWING) "我的关注" else "我的粉丝",
        pagePath = AppRoutes.userFansList(if (state.tab == FansTab.FANS) 1 else 0),
        modifier = modifier.testTag("user_fans_list_screen"),
        onBack = onBack,
        containerColor = FollowPageBg,
        designWidth = FollowDesignWidth.dp,
        systemBars = AppPageSystemBars(Color.White, FollowPageBg, 44.dp),
    ) { _ ->
        FollowListBody(
            state = state,
            onUserClick = onUserClick,
            // Unfollowing asks for confirmation first; following happens right away.
            onToggleFollow = { user -> if (user.followed) dialogUser = user else onToggleFollow(user.userId) },
            onRefresh = onRefresh,
            onRetry = onRetry,
            onLoadMore = onLoadMore,
        )
    }
    // onConfirm clears the dialog before calling the outer onToggleFollow with the id, and that
    // callback does not pass through the confirmation check again. Dismissing in either way only
    // clears the dialog.
    dialogUser?.let { user ->
        AppConfirmDialog(
            title = "取消关注",
            message = "确认不再关注 ${user.userName}？",
            confirmText = "确认",
            onConfirm = {
                dialogUser = null
                onToggleFollow(user.userId)
            },
            onDismissRequest = { dialogUser = null },
            modifier = Modifier.testTag("user_fans_unfollow_dialog"),
            dismissText = "暂不",
        )
    }
}

@Composable
private fun FollowListBody(
    state: UserFansListState,
    onUserClick: (Long) -> Unit,
    onToggleFollow: (FollowUser) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
) {
    val listState = rememberLazyListState()
    // The list state, size and flags are plain parameters that derivedStateOf cannot observe.
    // Listing them as remember keys rebuilds the derived state whenever they change, so it never
    // uses stale values. Scroll position is read inside it, so scrolling alone re-evaluates it.
    val shouldLoadMore by remember(
        listState,
        state.users.size,
        state.hasMore,
        state.loading,
        state.refreshing,
        state.loadingMore,
        state.loadMoreError,
    ) {
        derivedStateOf {
            // totalItemsCount counts the footer too. With 20 users there are 21 items, so a load
            // is triggered once the last visible index is 18 or more, provided the user has
            // scrolled and nothing is loading, refreshing or failed. A first page that fits on
            // screen without scrolling does not trigger a load.
            shouldAutoLoadUserFans(
                lastVisibleItemIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
                totalItemsCount = listState.layoutInfo.totalItemsCount,
                itemCount = state.users.size,
                userHasScrolled = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                hasMore = state.hasMore,
                loading = state.loading,
                refreshing = state.refreshing,
                loadingMore = state.loadingMore,
                hasLoadMoreError = state.loadMoreError != null,
            )
        }
    }
    // Fires only when shouldLoadMore changes to true. Once loadingMore becomes true the value
    // drops to false, which lets the next page trigger it again.
    LaunchedEffect(shouldLoadMore) { if (shouldLoadMore) onLoadMore() }

    // Pull-to-refresh runs while the list fills the box. Refreshing also blocks auto-loading
    // through shouldAutoLoadUserFans.
    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize().background(FollowPageBg),
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().testTag("user_fans_list"),
        ) {
            // Order matters here: full-screen loading, error or empty items appear only while the
            // list is empty. Once users exist, a later loading or error state keeps the rows on
            // screen, and loading shows only through the footer and hidden follow chips.
            when {
                // fillParentMaxSize makes this single item as tall as the viewport, so its content
                // is centred on screen and the column can still be pulled to refresh.
                state.loading && state.users.isEmpty() -> item("fans_loading") {
                    Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = FollowGold)
                    }
                }
                state.error != null && state.users.isEmpty() -> {
                    item("fans_error") {
                        Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                            // Retry here sends Retry, not LoadMore, because this state means the
                            // first page failed.
                            TextButton(onClick = onRetry) { Text("重新加载", color = FollowGold) }
                        }
                    }
                }
                state.users.isEmpty() -> item("fans_empty") {
                    Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                        Text("暂无用户", color = FollowBody, style = AppTypography.hint)
                    }
                }
                else -> {
                    // Items are keyed by userId, so userIds in state.users must be unique;
                    // LazyColumn rejects duplicate keys. Follow chips are hidden while loading,
                    // while error is set, or while a load-more error is present.
                    items(
                        items = state.users,
                        key = { user -> user.userId },
                    ) { user ->
                        FollowUserRow(
                            user = user,
                            showFollow = !state.loading && state.error == null && !(state.loadMoreError != null && state.users.isNotEmpty()),
                            onUserClick = { onUserClick(user.userId) },
                            onToggleFollow = { onToggleFollow(user) },
                        )
                    }
                    // The footer is always the last item. A spinner wins over the retry button,
                    // which wins over the end text. When more pages exist and nothing is pending,
                    // it is an empty 44dp box.
                    item(key = "fans_footer") {
                        Box(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            when {
                                state.loadingMore -> {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = FollowGold,
                                        strokeWidth = AppBorders.progress,
                                    )
                                }
                                // Auto-loading stays blocked while loadMoreError is set, so this
                                // tap is the only way to ask for the failed page again.
                                state.loadMoreError != null -> {
                                    TextButton(onClick = onLoadMore) {
                                        Text("加载失败，点击重试", color = FollowGold, style = AppTypography.hint)
                                    }
                                }
                                !state.hasMore -> Text("暂无更多", color = FollowHint, style = AppTypography.hint)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FollowUserRow(
    user: FollowUser,
    showFollow: Boolean,
    onUserClick: () -> Unit,
    onToggleFollow: () -> Unit,
) {
    // The row has a fixed height, and the divider is drawn over its bottom edge inside this Box,
    // so it adds no height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.dp)
            .background(AppColors.surface)
            .testTag("user_fans_row_${user.userId}"),
    ) {
        // The whole row opens the user, with no ripple. The follow chip has its own clickable,
        // which takes taps on the chip for itself.
        Row(
            modifier =
                Modifier
                    .fillMaxSize()
                    .noRippleClickable(onUserClick)
                    .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AsyncImage(
                model = user.avatarUrl,
                contentDescription = user.userName,
                modifier = Modifier.size(44.dp).clip(AppShapes.circle),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(AppSpacing.medium))
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 36.dp)
                        .testTag("user_fans_info_${user.userId}"),
            ) {
                // The name takes the remaining width and cuts off with an ellipsis, so the badge
                // after it stays visible on long names.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = user.userName,
                        color = FollowText,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    OfficialAccountBadge(userId = user.userId)
                }
                // The signature line and its spacer appear only for a non-blank signature;
                // otherwise the column holds just the name row.
                if (user.signature.isNotBlank()) {
                    Spacer(Modifier.height(AppSpacing.tiny))
                    Text(
                        text = user.signature,
                        color = FollowHint,
                        style = AppTypography.hint,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (showFollow) {
                Spacer(Modifier.width(AppSpacing.medium))
                FollowChip(
                    followed = user.followed,
                    onClick = onToggleFollow,
                    modifier = Modifier.testTag("user_fans_follow_button_${user.userId}"),
                )
            }
        }
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = AppBorders.divider,
            color = FollowDivider,
        )
    }
}

@Composable
private fun FollowChip(
    followed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A followed user gets a white chip with an outline colour; otherwise the chip is filled and
    // outlined in gold. The text and text colour switch on the same flag.
    Box(
        modifier =
            modifier
                .size(width = 60.dp, height = 26.dp)
                .clip(AppShapes.pill)
                .background(if (followed) Color.White else FollowGold)
                .border(
                    width = AppBorders.standard,
                    color = if (followed) AppColors.outline else FollowGold,
                    shape = AppShapes.pill,
                )
                .noRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (followed) "已关注" else "关注",
            color = if (followed) FollowBody else Color(0xFF7A5C00),
            style = AppTypography.hint,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * The MutableInteractionSource is remembered at each call site, so it stays the same across
 * recompositions. A null indication removes the ripple but keeps the click.
 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

private const val FollowDesignWidth = 390
/**
 * The page colours alias theme values, except FollowBody, which is a fixed colour defined here.
 */
private val FollowPageBg = AppColors.background
private val FollowText = AppColors.textPrimary
private val FollowBody = Color(0xFF666666)
private val FollowHint = AppColors.textHint
private val FollowDivider = AppColors.divider
private val FollowGold = AppColors.actionGold

// Loads the next page once the user has scrolled and the last visible item is within three of the end.
fun shouldAutoLoadUserFans(
    lastVisibleItemIndex: Int, totalItemsCount: Int,
    itemCount: Int, userHasScrolled: Boolean, hasMore: Boolean, loading: Boolean, refreshing: Boolean,
    loadingMore: Boolean, hasLoadMoreError: Boolean,
): Boolean = itemCount > 0 &&
    userHasScrolled &&
    hasMore &&
    !loading &&
    !refreshing &&
    !loadingMore &&
    !hasLoadMoreError &&
    lastVisibleItemIndex >= totalItemsCount - 3
