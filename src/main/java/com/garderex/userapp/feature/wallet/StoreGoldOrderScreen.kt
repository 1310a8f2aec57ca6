/*
 * Shows a paged list of postal deposit orders, with tabs, pull-to-refresh, automatic loading of
 * further pages and a short-lived toast. StoreGoldOrderScreen puts a top bar above
 * StoreGoldOrderPanel; the panel reads the view model's uiState and sends it StoreGoldOrderEvent
 * values for loading, paging, tab changes, refresh and opening an order. One-off effects from the
 * view model either show a toast or hand an order to the report navigation callback. Paging is
 * decided by shouldAutoLoadStoreGoldOrders, which is fed from the list's layout info and the
 * loading flags, so a load-more request is sent only when the list is idle, scrolled and near its
 * end.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.PostalDepositOrder
import com.garderex.userapp.domain.model.metalTypeLabel
import com.garderex.userapp.domain.model.postalDepositStatusLabel
import kotlinx.coroutines.delay

/**
 * Fallback image for a card whose first image URL is missing or blank.
 */
private const val POSTAL_ORDER_EMPTY_IMAGE = "https://assets.example/example1.png"

@Composable
fun StoreGoldOrderScreen(
    viewModel: StoreGoldOrderViewModel,
    onBack: () -> Unit = {},
    onNavigateToReport: ((PostalDepositOrder) -> Unit)? = null,
) {
    Column(
        modifier = Modifier.fillMaxSize().background(wPageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The panel gets weight(1f), so it fills whatever height is left below the top bar.
        WalletPageTopBar("邮寄订单", "store_gold_order", onBack)
        StoreGoldOrderPanel(
            viewModel = viewModel,
            onNavigateToReport = onNavigateToReport,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Without a Column parent, the caller must supply the modifier that sizes the panel.
 * useOrderCenterTabs switches between a scrollable tab strip and a row of equal-width tabs.
 */
@Composable
fun StoreGoldOrderPanel(
    viewModel: StoreGoldOrderViewModel,
    onNavigateToReport: ((PostalDepositOrder) -> Unit)? = null,
    modifier: Modifier = Modifier,
    useOrderCenterTabs: Boolean = false,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Message currently on screen, or null when no toast is shown. It is cleared by the timed
    // effect further down.
    var toast by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // The keys rebuild the derived state whenever the order count or any loading, paging or error
    // flag changes, so the check always runs against current values. Scroll changes are picked up
    // through the listState reads inside derivedStateOf.
    val shouldLoadMore by remember(
        listState,
        uiState.orders.size,
        uiState.hasMore,
        uiState.isLoading,
        uiState.isRefreshing,
        uiState.isLoadingMore,
        uiState.appendError,
    ) {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // When the list is not laid out or has no visible items, the index becomes -1, which
            // never reaches the end threshold when the list has at least three items.
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
            shouldAutoLoadStoreGoldOrders(
                lastVisibleItemIndex = lastVisibleItem?.index ?: -1,
                totalItemsCount = layoutInfo.totalItemsCount,
                itemCount = uiState.orders.size,
                userHasScrolled = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                hasMore = uiState.hasMore,
                loading = uiState.isLoading,
                refreshing = uiState.isRefreshing,
                loadingMore = uiState.isLoadingMore,
                hasLoadMoreError = uiState.appendError != null,
            )
        }
    }

    // Runs once each time the panel enters composition. A full Load is requested only when the
    // holder reports a pending refresh flag.
    LaunchedEffect(Unit) {
        if (PostalDepositOrderNavHolder.consumeOrdersRefresh()) {
            viewModel.sendEvent(StoreGoldOrderEvent.Load)
        }
    }

    LaunchedEffect(Unit) {
        // Effects other than toast and navigation are ignored. When onNavigateToReport is null, a
        // NavigateToReport effect does nothing.
        viewModel.effect.collect { effect ->
            when (effect) {
                is StoreGoldOrderEffect.ShowToast -> toast = effect.message
                is StoreGoldOrderEffect.NavigateToReport -> onNavigateToReport?.invoke(effect.order)
                else -> Unit
            }
        }
    }

    // Keyed on the message, so a different message restarts the 1800 ms timer. Setting the same
    // string while it is still shown is not a state change, so the timer is not restarted.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(1800)
            toast = null
        }
    }

    // Fires only when shouldLoadMore changes, so a value that stays true sends LoadMore once.
    // After isLoadingMore turns true the value drops to false, and it can turn true again for the
    // next page.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            viewModel.sendEvent(StoreGoldOrderEvent.LoadMore)
        }
    }

    // Also runs on first composition. Every tab change jumps the list back to its first item so
    // the new tab's orders start at the top.
    LaunchedEffect(uiState.selectedTabIndex) {
        listState.scrollToItem(0)
    }

    Box(
        modifier = modifier.fillMaxSize().background(wPageBg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            if (useOrderCenterTabs) {
                OrderCenterPostalTabRow(
                    tabs = uiState.tabs,
                    selectedIndex = uiState.selectedTabIndex,
                    onSelect = { viewModel.sendEvent(StoreGoldOrderEvent.TabSelected(it)) },
                )
            } else {
                PostalOrderTabRow(
                    tabs = uiState.tabs,
                    selectedIndex = uiState.selectedTabIndex,
                    onSelect = { viewModel.sendEvent(StoreGoldOrderEvent.TabSelected(it)) },
                )
            }
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = { viewModel.sendEvent(StoreGoldOrderEvent.Refresh) },
                modifier = Modifier.fillMaxSize(),
            ) {
                // A spinner covers the panel only while nothing is shown yet. An empty list then
                // shows either a retry button, which sends a full Load when error is set, or the
                // empty state. Otherwise the list is drawn.
                when {
                    // Full-screen spinner only while the list is still empty.
                    (uiState.isLoading || uiState.isRefreshing) && uiState.orders.isEmpty() -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = wGold)
                        }
                    }

                    uiState.orders.isEmpty() -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            if (uiState.error != null) {
                                TextButton(onClick = { viewModel.sendEvent(StoreGoldOrderEvent.Load) }) {
                                    Text("加载失败，点击重试")
                                }
                            } else {
                                CommonEmptyState(title = "这里暂时没有存金订单")
                            }
                        }
                    }

                    else -> {
                        // Item layout is one leading spacer, then the orders, then one footer.
                        // totalItemsCount is therefore orders + 2, which the load-more threshold
                        // relies on.
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize().padding(horizontal = AppSpacing.small),
                            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                        ) {
                            item {
                                Spacer(Modifier.height(AppSpacing.small))
                            }
                            val orders = uiState.orders
                            // Order ids are used as keys and must be unique within the list,
                            // because LazyColumn rejects duplicate keys.
                            items(orders, key = { it.id }) { order ->
                                PostalOrderCard(
                                    order = order,
                                    refreshing = uiState.refreshingOrderNo == order.orderNo,
                                    onClick = { viewModel.sendEvent(StoreGoldOrderEvent.OrderClicked(order)) },
                                    onRefresh = { viewModel.sendEvent(StoreGoldOrderEvent.RefreshOrderClicked(order)) },
                                )
                            }
                            // The footer is checked in order: paging spinner, then paging retry,
                            // then the end-of-list text. While more pages exist and nothing is
                            // loading, it stays an empty 44 dp box.
                            item {
                                Box(
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    when {
                                        uiState.isLoadingMore -> {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(24.dp),
                                                color = wGold,
                                                strokeWidth = AppBorders.progress,
                                            )
                                        }

                                        uiState.appendError != null -> {
                                            TextButton(onClick = { viewModel.sendEvent(StoreGoldOrderEvent.LoadMore) }) {
                                                Text("加载失败，点击重试")
                                            }
                                        }

                                        !uiState.hasMore -> {
                                            Text("暂无更多", color = wTextGray, style = AppTypography.hint)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Drawn after the Column inside the Box, so the toast sits above the tabs and the list,
        // centred.
        toast?.let { message ->
            WalletToast(message, Modifier.align(Alignment.Center))
        }
    }
}

/**
 * Scrollable tab strip. Each tab is only as wide as its text, so many tabs can scroll sideways
 * instead of being squeezed.
 */
@Composable
private fun OrderCenterPostalTabRow(
    tabs: List<StoreGoldOrderTab>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().background(wCardBg),
        contentPadding = PaddingValues(horizontal = AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabs are chosen by list position. A selectedIndex outside the list highlights no tab.
        itemsIndexed(tabs) { index, tab ->
            val selected = selectedIndex == index
            Text(
                tab.name,
                modifier = Modifier
                    .noRippleClickable { onSelect(index) }
                    .padding(horizontal = AppSpacing.small, vertical = AppSpacing.small),
                color = if (selected) wGold else wTextDark,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                style = AppTypography.body,
            )
        }
    }
}

/**
 * Row of equal-width tabs. Each tab has a 24×2 dp underline that is transparent unless the tab is
 * selected.
 */
@Composable
private fun PostalOrderTabRow(
    tabs: List<StoreGoldOrderTab>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(wCardBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEachIndexed { index, tab ->
                val selected = selectedIndex == index
                // weight(1f) divides the row width evenly among the tabs, however long their names
                // are.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .noRippleClickable { onSelect(index) }
                        .padding(vertical = AppSpacing.small),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val color = if (selected) wGold else wTextDark
                    Text(
                        tab.name,
                        color = color,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        style = AppTypography.body,
                    )
                    Spacer(Modifier.height(AppSpacing.compact))
                    // The underline is always laid out, even when transparent, so selecting a tab
                    // does not change its height.
                    Box(
                        Modifier
                            .width(24.dp)
                            .height(2.dp)
                            .clip(AppShapes.tag)
                            .background(if (selected) wGold else Color.Transparent),
                    )
                }
            }
        }
    }
}

/**
 * Card for one order: number and status label, first image, self-estimated weights, creation time
 * and, for some orders, a refresh button. Tapping anywhere else on the card calls onClick.
 */
@Composable
internal fun PostalOrderCard(
    order: PostalDepositOrder,
    refreshing: Boolean,
    onClick: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Uses only the first URL. An empty list gives null, which becomes "". That empty string, like
    // a blank URL such as " ", is replaced by the fallback image.
    val imageUrl = (order.imageUrls.getOrNull(0) ?: "").ifBlank { POSTAL_ORDER_EMPTY_IMAGE }
    // The refresh button is shown only when the status code is 2 and the order has postage.
    val showRefresh = order.status == 2 && order.hasPostage
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.largeCard)
            .background(wCardBg)
            .noRippleClickable(onClick)
            .padding(AppSpacing.small),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = AppSpacing.small),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("订单号:" + order.orderNo, modifier = Modifier.weight(1f), color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.body)
            Text(postalDepositStatusLabel(order.status), color = wGold, fontWeight = FontWeight.Bold, style = AppTypography.body)
        }
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier.size(80.dp).clip(AppShapes.image),
            contentScale = ContentScale.Crop,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.small, vertical = AppSpacing.small)
                .heightIn(min = 38.dp)
                .clip(AppShapes.card)
                .background(wPageBg)
                .padding(horizontal = AppSpacing.small),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("订单自估重量", color = wTextGray, style = AppTypography.body)
            // Each material becomes label + weight + "g;" with nothing between entries, so two
            // materials read "<label>5g;<label>3g;". An empty list shows nothing.
            Text(
                order.goldMaterials.joinToString(separator = "") { metalTypeLabel(it.type) + it.weight + "g;" },
                color = wTextDark,
                style = AppTypography.hint,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("下单时间：" + order.createTime, color = wTextGray, style = AppTypography.hint)
            if (showRefresh) {
                // clip comes before border so the border follows the card shape. While refreshing,
                // the click modifier is left out, so taps cannot send another refresh until the
                // spinner clears.
                Box(
                    modifier = Modifier
                        .clip(AppShapes.card)
                        .border(AppBorders.standard, wGold, AppShapes.card)
                        .then(if (refreshing) Modifier else Modifier.noRippleClickable(onRefresh))
                        .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny),
                    contentAlignment = Alignment.Center,
                ) {
                    if (refreshing) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = wGold, strokeWidth = AppBorders.progress)
                    } else {
                        Text("刷新订单", color = wGold, style = AppTypography.hint)
                    }
                }
            }
        }
    }
}

// Pages in more orders once the user has scrolled and the last visible item is within three of the end.
internal fun shouldAutoLoadStoreGoldOrders(
    lastVisibleItemIndex: Int,
    totalItemsCount: Int,
    itemCount: Int,
    userHasScrolled: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean,
): Boolean {
    // Any active load, a pending paging error, no further pages or an unscrolled list blocks
    // paging. The scroll check means a first page that shows the footer without scrolling does not
    // page on its own.
    if (itemCount <= 0 || !userHasScrolled || !hasMore || loading || refreshing || loadingMore || hasLoadMoreError) return false
    // Example: 10 orders give totalItemsCount 12 (spacer + 10 + footer), so the threshold is 9.
    // Index 9 is the ninth order, which means a load starts as soon as that order is visible.
    return lastVisibleItemIndex >= totalItemsCount - 3
}
