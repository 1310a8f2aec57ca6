/*
 * Shows a paged, filterable list of group-buy orders driven by GroupBuyOrdersViewModel. The screen
 * collects uiState and turns user actions (search, status tab, pull-to-refresh, load more, card
 * buttons) into GroupBuyOrdersEvent values. It handles one-shot GroupBuyOrdersEffect values by
 * navigating or showing a snackbar. Infinite scroll comes from the LazyColumn layout through
 * derivedStateOf and the pure predicate shouldAutoLoadGroupBuyOrders, so a page request fires only
 * when that result turns from false to true. Search text is held locally and reaches the view
 * model only when submitted. Cards, the search field and the action buttons are private helpers
 * that share the ordersClick modifier.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyOrder
import com.garderex.userapp.domain.model.groupBuyOrderStatusText
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_people_icon

@Composable
fun GroupBuyOrdersScreen(
    viewModel: GroupBuyOrdersViewModel,
    onBack: () -> Unit,
    onNavigateDetail: (String) -> Unit,
    onNavigateFinalPayment: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen reads the latest state again after returning to the foreground.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // The field is seeded from state.keyword only on first composition. remember has no key, so
    // later state.keyword changes never overwrite what the user is typing, and typing never
    // reaches the view model until a search is submitted.
    var keyword by remember { mutableStateOf(state.keyword) }
    val listState = rememberLazyListState()

    // The keys rebuild the derived state whenever the order count or any loading flag changes, so
    // the predicate is evaluated again on those changes as well as on scroll, which the listState
    // reads inside derivedStateOf already track.
    val shouldLoadMore by remember(
        listState,
        state.orders.size,
        state.hasMore,
        state.loading,
        state.refreshing,
        state.loadingMore,
        state.loadMoreError,
    ) {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // This is -1 when nothing is laid out; the orderCount > 0 check in the predicate keeps
            // that case from triggering a load.
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Worked example: 20 orders plus the footer item give totalItemsCount 21. The
            // threshold 21 - 3 = 18 is reached once the 19th order is visible. userHasScrolled
            // requires the list to have left its top position, so a first page that fits on screen
            // does not chain-load further pages.
            shouldAutoLoadGroupBuyOrders(
                lastVisibleItemIndex = lastVisibleItem,
                totalItemsCount = layoutInfo.totalItemsCount,
                orderCount = state.orders.size,
                userHasScrolled = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                hasMore = state.hasMore,
                loading = state.loading,
                refreshing = state.refreshing,
                loadingMore = state.loadingMore,
                hasLoadMoreError = state.loadMoreError != null,
            )
        }
    }

    // Keyed on Unit, Load is sent once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.sendEvent(GroupBuyOrdersEvent.Load) }
    // Effects are handled one at a time; showSnackbar suspends until the snackbar is dismissed, so
    // later effects, including navigation, wait in this collector until then.
    LaunchedEffect(Unit) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is GroupBuyOrdersEffect.NavigateDetail -> onNavigateDetail(effect.orderId)
                is GroupBuyOrdersEffect.NavigateFinalPayment -> onNavigateFinalPayment(effect.pinkId)
                is GroupBuyOrdersEffect.ShowError -> snackbarHostState.showSnackbar(effect.message)
            }
        }
    }
    // Keyed on the boolean, LoadMore is sent only when shouldLoadMore turns true. While a page
    // loads, loadingMore makes it false. If the user is still near the end afterwards, it turns
    // true again and requests the next page.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) viewModel.sendEvent(GroupBuyOrdersEvent.LoadMore)
    }
    // Runs on first composition and whenever the view model's status or keyword changes, so a new
    // filter or search result starts at the top rather than at the old scroll offset.
    LaunchedEffect(state.status, state.keyword) { listState.scrollToItem(0) }

    Box(modifier.fillMaxSize().background(GroupBg)) {
        Column(Modifier.fillMaxSize()) {
            GroupBuyHeader("团购订单", "group_buy/orders", onBack)

            Column(Modifier.fillMaxWidth().background(AppColors.surface)) {
                // The keyword is trimmed only in the event; the text field keeps whatever the user
                // typed, spaces included.
                GroupOrderSearch(
                    keyword = keyword,
                    onValueChange = { keyword = it },
                    onSearch = { viewModel.sendEvent(GroupBuyOrdersEvent.Search(keyword.trim())) },
                )
                // horizontalScroll lets the seven tabs extend past the screen width instead of
                // being squeezed.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = AppSpacing.medium),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.section),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The tab whose key equals state.status is highlighted, so a null status
                    // selects the first tab. Tapping a tab sends SelectStatus even if it is
                    // already selected.
                    orderFilters.forEach { (status, label) ->
                        val selected = state.status == status
                        Column(
                            modifier = Modifier
                                .ordersClick { viewModel.sendEvent(GroupBuyOrdersEvent.SelectStatus(status)) }
                                .padding(top = AppSpacing.tiny),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = label,
                                color = if (selected) GroupGold else GroupText,
                                style = AppTypography.sectionTitle,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            )
                            Spacer(Modifier.height(AppSpacing.compact))
                            // The underline is always laid out and only made transparent when
                            // unselected, so every tab keeps the same height and the labels do not
                            // shift when the selection changes.
                            Box(
                                modifier = Modifier
                                    .width(30.dp)
                                    .height(3.dp)
                                    .clip(AppShapes.tag)
                                    .background(if (selected) GroupGold else Color.Transparent),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(AppSpacing.small))
            }

            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { viewModel.sendEvent(GroupBuyOrdersEvent.Refresh) },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Branch order matters. The full-screen spinner shows only for a load with no
                // orders yet. A refresh or reload with existing orders keeps the list visible
                // under the pull-to-refresh indicator. With no orders and no load running, the
                // empty state shows state.error if set, otherwise the default message.
                when {
                    state.loading && state.orders.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = GroupGold)
                    }
                    state.orders.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CommonEmptyState(description = state.error ?: "这里暂时没有团购订单")
                    }
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(AppSpacing.small),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    ) {
                        // Items are keyed by order.id, which must be unique across the list
                        // because LazyColumn rejects duplicate keys. Stable keys also keep scroll
                        // position when pages are appended.
                        items(state.orders, key = { it.id }) { order ->
                            GroupOrderCard(
                                order = order,
                                onDetail = { viewModel.sendEvent(GroupBuyOrdersEvent.OpenDetail(order.orderId)) },
                                onConfirm = { viewModel.sendEvent(GroupBuyOrdersEvent.Confirm(order.pink.id)) },
                            )
                        }
                        // The footer is one extra item, which is why totalItemsCount is the order
                        // count plus one in the auto-load threshold.
                        item(key = "group_buy_order_footer") {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 40.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Precedence is spinner, then retry, then the end-of-list text.
                                // When more pages exist and nothing is loading, the footer stays
                                // an empty 40dp box.
                                when {
                                    state.loadingMore -> CircularProgressIndicator(
                                        strokeWidth = AppBorders.progress,
                                        modifier = Modifier.size(22.dp),
                                        color = GroupGold,
                                    )
                                    // Retry sends LoadMore directly because automatic loading is
                                    // blocked while loadMoreError is non-null.
                                    state.loadMoreError != null -> TextButton(
                                        onClick = { viewModel.sendEvent(GroupBuyOrdersEvent.LoadMore) },
                                    ) {
                                        Text("点击重试", color = GroupGold, style = AppTypography.hint)
                                    }
                                    !state.hasMore -> Text(
                                        text = "我也是有底线的",
                                        color = GroupHint,
                                        style = AppTypography.hint,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Placed after the Column inside the Box, the message host draws on top of the list,
        // centred on screen.
        GroupMessageHost(snackbarHostState, Modifier.align(Alignment.Center))
    }
}

/**
 * A stateless search field: text comes in through keyword and edits go out through onValueChange.
 * Submission happens either from the keyboard's Search action or from the inline 搜索 label, and
 * both call onSearch.
 */
@Composable
private fun GroupOrderSearch(
    keyword: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    BasicTextField(
        value = keyword,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small)
            .heightIn(min = 38.dp)
            .clip(AppShapes.pill)
            .background(GroupBg)
            .padding(horizontal = AppSpacing.medium),
        textStyle = AppTypography.body.copy(color = GroupText, lineHeight = AppTypography.proportionalLineHeight),
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        cursorBrush = SolidColor(GroupGold),
        decorationBox = { inner ->
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 38.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("⌕", color = GroupHint, style = AppTypography.pageTitle)
                Spacer(Modifier.width(AppSpacing.compact))
                Box(Modifier.weight(1f)) {
                    // The placeholder sits in the same Box as the inner field and shows for blank
                    // text, including whitespace only, drawn beneath the cursor and input.
                    if (keyword.isBlank()) Text("搜索订单", color = GroupHint, style = AppTypography.body)
                    inner()
                }
                // The inline label appears only for non-blank text, but the keyboard Search action
                // still fires on blank input, which sends Search with an empty string.
                if (keyword.isNotBlank()) {
                    Text("搜索", modifier = Modifier.ordersClick(onSearch), color = GroupGoldDark, style = AppTypography.hint)
                }
            }
        },
    )
}

/**
 * Lays out one order as a fixed 112×150dp cover on the left and a details column at least as tall.
 * The details column spreads the title row, spec text, people row, price row and buttons between
 * its top and bottom.
 */
@Composable
private fun GroupOrderCard(
    order: GroupBuyOrder,
    onDetail: () -> Unit,
    onConfirm: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        // With no images the model is null, and only the grey background fills the cover area.
        AsyncImage(
            model = order.images.firstOrNull(),
            contentDescription = order.combinationName,
            modifier = Modifier
                .size(width = 112.dp, height = 150.dp)
                .clip(AppShapes.card)
                .background(Color(0xFFF2F2F2)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(AppSpacing.small))
        Column(
            modifier = Modifier.weight(1f).heightIn(min = 150.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    order.combinationName,
                    modifier = Modifier.weight(1f),
                    color = GroupText,
                    style = AppTypography.sectionTitle,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The chip uses the same statusColor value at full strength for its text and at
                // 10% alpha for its background.
                Text(
                    text = groupBuyOrderStatusText(order.status),
                    modifier = Modifier
                        .clip(AppShapes.tag)
                        .background(statusColor(order.status).copy(alpha = 0.1f))
                        .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
                    color = statusColor(order.status),
                    style = AppTypography.assistLabel,
                )
            }
            // Fallback chain: productAttributes are joined as key:value pairs separated by two
            // spaces, for example [颜色→红, 尺码→L] gives "颜色:红  尺码:L". An empty list yields a blank
            // string, which falls back to productAttrValue?.suk. If that is null or blank, the
            // default label is used.
            Text(
                text = order.productAttributes.joinToString("  ") { "${it.key}:${it.value}" }
                    .ifBlank { order.productAttrValue?.suk.orEmpty().ifBlank { "默认规格" } },
                color = GroupHint,
                style = AppTypography.assistLabel,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(Res.drawable.group_people_icon), null, Modifier.size(width = 18.dp, height = 10.dp))
                Spacer(Modifier.width(AppSpacing.tiny))
                Text(
                    text = "${order.joinedPeople}/${order.people}人",
                    color = GroupGoldDark,
                    style = AppTypography.assistLabel,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = "数量×${order.purchaseQuantity}",
                    color = GroupHint,
                    style = AppTypography.assistLabel,
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                // totalWage is shown exactly as the model holds it, with only a currency sign
                // added.
                Text(
                    text = "¥${order.pink.totalWage}",
                    color = GroupRed,
                    style = AppTypography.pageTitle,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                // Original price: weight × labor cost plus additional fee.
                val price = order.productAttrValue?.let { spec ->
                    toMoneyText(
                        (spec.weight.toDoubleOrNull() ?: 0.0) * (spec.originalLaborCost.toDoubleOrNull() ?: 0.0) +
                            (spec.additionalFee.toDoubleOrNull() ?: 0.0)
                    )
                }.orEmpty()
                // price is blank when productAttrValue is null, so no second price shows. Any
                // field that fails to parse counts as 0.0; for example, weight "2.5",
                // originalLaborCost "40" and additionalFee "" give 2.5 × 40 + 0 = 100.0 before
                // toMoneyText formats it.
                if (price.isNotBlank()) {
                    Text(
                        text = "¥$price",
                        color = GroupHint,
                        style = AppTypography.assistLabel,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                OrderActionButton("查看详情", onDetail)
                // The confirm button appears only for status 4, the code orderFilters labels 待确认,
                // and only when pink.id is positive, so OpenFinalPayment is sent only for orders
                // with a positive pink id.
                if (order.status == 4 && order.pink.id > 0L) {
                    Spacer(Modifier.width(AppSpacing.compact))
                    OrderActionButton("前往确认", onConfirm)
                }
            }
        }
    }
}

@Composable
private fun OrderActionButton(text: String, onClick: () -> Unit) {
    // ordersClick comes after clip and background but before the padding, so the whole pill,
    // padding included, responds to taps.
    Box(
        modifier = Modifier
            .heightIn(min = 28.dp)
            .clip(AppShapes.pill)
            .background(GroupGold)
            .ordersClick(onClick)
            .padding(horizontal = AppSpacing.medium),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = GroupText, style = AppTypography.assistLabel, fontWeight = FontWeight.Medium)
    }
}

/**
 * Pairs of status code and tab label in display order, which is not numeric order. The null key
 * means no status filter, and each code is sent unchanged in SelectStatus.
 */
private val orderFilters = listOf(
    null to "全部",
    1 to "待成团",
    6 to "已成团",
    4 to "待确认",
    5 to "待发货",
    2 to "已完成",
    3 to "已超时",
)

/**
 * Codes without a listed colour, including 1 and any unknown value, fall back to GroupRed.
 */
private fun statusColor(status: Int): Color = when (status) {
    2 -> Color(0xFF45A75A)
    3 -> Color(0xFF999999)
    4 -> Color(0xFFF58621)
    5 -> Color(0xFF3787E8)
    6 -> Color(0xFFC58003)
    else -> GroupRed
}

@Composable
private fun Modifier.ordersClick(onClick: () -> Unit): Modifier = clickable(
    interactionSource = remember { MutableInteractionSource() },
    indication = null,
    onClick = onClick,
)

// Load the next page once the user has scrolled to within three items of the end.
fun shouldAutoLoadGroupBuyOrders(
    lastVisibleItemIndex: Int,
    totalItemsCount: Int,
    orderCount: Int,
    userHasScrolled: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean,
): Boolean =
    orderCount > 0 &&
        userHasScrolled &&
        hasMore &&
        !loading &&
        !refreshing &&
        !loadingMore &&
        !hasLoadMoreError &&
        lastVisibleItemIndex >= totalItemsCount - 3
