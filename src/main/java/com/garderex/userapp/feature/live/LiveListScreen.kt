/*
 * Shows the live-room list as a two-column grid and drives its view model through events: Init on
 * entry, visibility changes, a silent refresh every interval while visible and in the foreground,
 * load-more near the end, pull-to-refresh and room taps. UI state is collected from the view model
 * and app foreground state from AppLifecycle, and both gate the refresh loop. One-shot effects
 * from the view model are collected in a single coroutine that navigates or shows a snackbar. The
 * body renders exactly one of a loading, error, empty or grid branch, under an optional
 * channel-switching top bar.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 页面可见且在前台时，列表静默刷新的间隔。 */
private const val LIST_REFRESH_INTERVAL_MS = 10_000L

/**
 * Both the outer Box and the inner pull-to-refresh column are painted with BgPage, so the page
 * keeps its color behind the top bar and behind every content branch.
 */
private val BgPage = AppColors.surfaceMuted
private val GoldPrimary = AppColors.actionGold
private val StatusRed = Color(0xFFFF2442)
private val TextDark = AppColors.textPrimary
private val TextGray = Color(0xFF9A9A9A)

/**
 * 直播列表页面
 */
@Composable
fun LiveListScreen(
    viewModel: LiveListViewModel,
    onRoomClick: (Long) -> Unit,
    onBack: () -> Unit = {},
    onAnchorClick: (Long) -> Unit = {},
    onSwitchShop: () -> Unit = {},
    onSwitchFlashSale: () -> Unit = {},
    onSwitchCustomFactory: () -> Unit = {},
    onSwitchGroupBuy: () -> Unit = {},
    isVisible: Boolean = true,
    showHomeTopBar: Boolean = true,
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycleState by AppLifecycle.state.collectAsState()
    // Remembered so that the snackbar collector below and AppSnackbarHost at the bottom share one
    // host across recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyGridState()

    // 滚动加载更多
    val shouldLoadMore by remember(
        listState,
        uiState.hasMore,
        uiState.isLoading,
        uiState.isRefreshing,
        uiState.isLoadingMore,
        uiState.rooms.size
    ) {
        // Example: 10 rooms plus the load_more footer give totalItemsCount 11, so the threshold is
        // 11 - 3 = 8 and it turns true once index 8 is the last visible item.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val totalItems = layoutInfo.totalItemsCount
            // With nothing laid out this is -1, which still passes the threshold when totalItems
            // is 1 or 2; the rooms.isNotEmpty check stops a load-more in that case.
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            totalItems > 0 &&
                lastVisibleItem >= totalItems - 3 &&
                uiState.rooms.isNotEmpty() &&
                uiState.hasMore &&
                !uiState.isLoading &&
                !uiState.isRefreshing &&
                !uiState.isLoadingMore
        }
    }

    // Keyed on Unit, so Init is sent once each time this screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(LiveListEvent.Init)
    }
    // Re-runs whenever isVisible changes, reporting the new value. On dispose it reports false
    // only if the captured isVisible was true, so a screen that leaves composition while visible
    // is also reported hidden.
    DisposableEffect(viewModel, isVisible) {
        viewModel.sendEvent(LiveListEvent.VisibilityChanged(isVisible))
        onDispose {
            if (isVisible) {
                viewModel.sendEvent(LiveListEvent.VisibilityChanged(false))
            }
        }
    }

    // 可见且在前台时，按固定间隔静默刷新列表
    LaunchedEffect(viewModel, isVisible, lifecycleState) {
        // Any change to the three keys cancels the running loop. These early returns leave no loop
        // at all while hidden or in the background.
        if (!isVisible) return@LaunchedEffect
        if (lifecycleState == AppLifecycleState.BACKGROUND) return@LaunchedEffect
        // The first silent refresh comes a full interval after the effect starts, not at once, and
        // returning to the foreground restarts that wait.
        while (true) {
            delay(LIST_REFRESH_INTERVAL_MS)
            viewModel.sendEvent(LiveListEvent.RefreshSilently)
        }
    }

    // MVI：消费一次性副作用（导航/提示）
    LaunchedEffect(Unit) {
        // Runs for the whole time the screen is composed. showSnackbar suspends until the message
        // is dismissed, so it runs in its own child coroutine and later effects are not held up.
        viewModel.effect.collect { effect ->
            when (effect) {
                is LiveListEffect.NavigateToRoom -> onRoomClick(effect.roomId)
                is LiveListEffect.ShowError -> launch { snackbarHostState.showSnackbar(effect.message) }
            }
        }
    }

    // Keyed on the Boolean, so LoadMore is sent only when shouldLoadMore turns true. Once
    // isLoadingMore flips back and the list end is still visible, it turns true again and loads
    // the next page.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            viewModel.sendEvent(LiveListEvent.LoadMore)
        }
    }

    // A Box, so the snackbar host drawn after the Column overlays the content at the bottom.
    Box(modifier = modifier.fillMaxSize().background(BgPage)) {
        Column(modifier = Modifier.fillMaxSize()) {
            if (showHomeTopBar) {
                LiveListTopBar(
                    onBack = onBack,
                    onSwitchShop = onSwitchShop,
                    onSwitchFlashSale = onSwitchFlashSale,
                    onSwitchCustomFactory = onSwitchCustomFactory,
                    onSwitchGroupBuy = onSwitchGroupBuy
                )
            }

            // The indicator follows uiState.isRefreshing, which the view model sets after Refresh.
            // The same Refresh event backs the error view's retry.
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = { viewModel.sendEvent(LiveListEvent.Refresh) },
                modifier = Modifier.fillMaxSize()
            ) {
                Column(modifier = Modifier.fillMaxSize().background(BgPage)) {
                    // weight(1f) gives the content branch all height left below the top bar.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // Order matters: isLoading wins even when rooms exist, and an error
                        // replaces the list only when there are no rooms, so an error during
                        // refresh or load-more keeps the current grid.
                        if (uiState.isLoading) {
                            // 显示加载中
                            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = GoldPrimary)
                        } else if (uiState.error != null && uiState.rooms.isEmpty()) {
                            // 显示错误
                            ErrorView(
                                message = uiState.error ?: "加载失败",
                                onRetry = { viewModel.sendEvent(LiveListEvent.Refresh) },
                                modifier = Modifier.align(Alignment.Center)
                            )
                        } else if (uiState.rooms.isEmpty()) {
                            // 显示空状态
                            EmptyView(modifier = Modifier.align(Alignment.Center))
                        } else {
                            // listState is attached only here, so in the other branches its
                            // layoutInfo has no items and shouldLoadMore stays false.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(2),
                                state = listState,
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(AppSpacing.small),
                                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)
                            ) {
                                // Keys are room ids so items keep their state across refreshes.
                                // Lazy grid keys must be unique, so a duplicate id in rooms fails
                                // at runtime.
                                items(uiState.rooms, key = { it.id }) { room ->
                                    LiveRoomCard(
                                        room = room,
                                        onClick = { viewModel.sendEvent(LiveListEvent.OpenRoom(room.id)) },
                                        onAnchorClick = { onAnchorClick(room.anchorMemberId) }
                                    )
                                }

                                // The footer spans the whole row and counts in totalItemsCount,
                                // which the load-more threshold relies on. Its minimum height
                                // keeps it the same size while it switches between spinner, end
                                // text and empty.
                                item(key = "load_more", span = { GridItemSpan(maxLineSpan) }) {
                                    Box(
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // With hasMore true and no load running, the footer stays
                                        // an empty box.
                                        if (uiState.isLoadingMore) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(AppSizes.progressButton),
                                                color = GoldPrimary,
                                                strokeWidth = AppBorders.progress
                                            )
                                        } else if (!uiState.hasMore) {
                                            Text(text = "没有更多了", color = TextGray, style = AppTypography.hint)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        AppSnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * 直播页顶部导航栏 - 使用通用 AppTopBar
 */
@Composable
fun LiveListTopBar(
    onBack: () -> Unit,
    onSwitchShop: () -> Unit,
    onSwitchFlashSale: () -> Unit,
    onSwitchCustomFactory: () -> Unit,
    onSwitchGroupBuy: () -> Unit
) {
    AppTopBar(
        title = "直播",
        pagePath = "live_list",
        onBack = onBack,
        contentHeight = 44.dp,
        centerContent = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The live tab gets no onClick because it is the current page; LiveChannelTab then
                // makes it non-clickable and shows it selected.
                LiveChannelTab(title = "购物", onClick = onSwitchShop)
                LiveChannelTab(title = "直播", selected = true)
                LiveChannelTab(title = "秒杀", onClick = onSwitchFlashSale)
                LiveChannelTab(title = "定制", onClick = onSwitchCustomFactory)
                LiveChannelTab(title = "团购", onClick = onSwitchGroupBuy)
            }
        }
    )
}

@Composable
private fun LiveChannelTab(title: String, onClick: (() -> Unit)? = null, selected: Boolean = false) {
    // A null onClick gives a plain Modifier, so unselected tabs without a handler are not
    // clickable.
    Text(
        text = title,
        color = if (selected) TextDark else TextGray,
        style = AppTypography.sectionTitle,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    )
}

@Composable
private fun ErrorView(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The status type comes from inferCommonStatusType on the message, while the title only checks
    // whether the message contains the network keyword. The full message is always shown as the
    // description.
    CommonStatusContent(
        type = inferCommonStatusType(title = "直播加载失败", message = message),
        title = if (message.contains("网络")) "网络连接失败" else "加载失败",
        description = message,
        onAction = onRetry,
        modifier = modifier.fillMaxSize()
    )
}

@Composable
private fun EmptyView(modifier: Modifier = Modifier) {
    // No onRetry is passed, so the empty state has no retry action of its own.
    CommonStatusContent(
        type = CommonStatusType.EMPTY,
        title = "暂无直播",
        description = "主播准备中，请稍后再来看看",
        modifier = modifier.fillMaxSize()
    )
}
