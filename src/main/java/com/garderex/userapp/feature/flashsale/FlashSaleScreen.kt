/*
 * Renders the flash-sale page: a gold header with a live countdown for the selected time group, a
 * horizontally scrolling row of time-group tabs, and a pull-to-refresh, paged list of sale product
 * cards. All displayed data comes from FlashSaleViewModel's uiState, and user actions go back only
 * as FlashSaleEvent values. One-off navigation and snackbar messages arrive separately on the view
 * model's effect flow. The screen sends Load on entry, Refresh on pull, SelectTab on a tab tap and
 * LoadMore when the list nears its end. The countdown text, card display policy and grouped
 * original-price string come from plain functions that hold no Compose state.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppDialog
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.formatDecimal2
import com.garderex.userapp.domain.model.FlashSaleGroup
import com.garderex.userapp.domain.model.FlashSaleProduct
import kotlinx.coroutines.delay

/**
 * Colours and sizes used only by this screen: the theme aliases follow AppColors, while the
 * literal values are fixed to this page.
 */
private val PageBackground = AppColors.background
private val Gold = AppColors.actionGold
private val HeaderGoldStart = Color(0xFFFFEAA7)
private val HeaderGoldEnd = Color(0xFFFFD032)
private val SaleRed = Color(0xFFE84C3D)
internal val TextPrimary = AppColors.textPrimary
private val TextSecondary = AppColors.textSecondary
private val TextTertiary = AppColors.textHint
private val TrackGray = Color(0xFFF0F0F0)
/**
 * Every time-group tab has this fixed size, so a long title or subtitle is cut to one line instead
 * of widening the card.
 */
private val TimeCardWidth = 87.5.dp
private val TimeCardHeight = 47.dp

/**
 * Hosts the whole page and connects it to the view model. Callers can supply their own topBar or
 * hide the built-in one with showStandaloneHeader, and they receive navigation through the
 * callbacks.
 */
@Composable
fun FlashSaleScreen(
    viewModel: FlashSaleViewModel,
    onNavigateToDetail: (Long) -> Unit = {},
    onNavigateToOrders: () -> Unit = {},
    onBack: () -> Unit = {},
    showStandaloneHeader: Boolean = true,
    topBar: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Collection pauses while the lifecycle is below STARTED, so a hidden screen does not
    // recompose on state updates.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()

    // Request the next page once the last visible item is within three items of the end.
    val canLoadMore by remember(
        listState, state.hasMore, state.isLoading, state.isRefreshing, state.isLoadingMore, state.selectedGroup?.products?.size
    ) {
        // The remember keys rebuild this derived state whenever a paging flag or the product count
        // changes, so the checks below never use stale flags. totalItemsCount includes the footer
        // item: 20 products plus the footer make 21 items, so the test passes once index 18 or
        // later is visible.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val totalItems = layoutInfo.totalItemsCount
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            totalItems > 0 && lastVisibleIndex >= totalItems - 3 && state.selectedGroup?.products?.isNotEmpty() == true &&
                state.hasMore && !state.isLoading && !state.isRefreshing && !state.isLoadingMore
        }
    }

    // Keyed on Unit, so Load is sent each time the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.sendEvent(FlashSaleEvent.Load) }

    LaunchedEffect(Unit) {
        // Effects are handled one at a time: showSnackbar suspends until the message is dismissed
        // or times out, so a navigation effect sent right after it waits.
        viewModel.effect.collect { effect ->
            when (effect) {
                is FlashSaleEffect.NavigateToDetail -> onNavigateToDetail(effect.productId)
                FlashSaleEffect.NavigateToOrderList -> onNavigateToOrders()
                is FlashSaleEffect.ShowError -> snackbarHostState.showSnackbar(effect.message)
            }
        }
    }

    // Keyed on the boolean, so LoadMore is sent only when canLoadMore changes from false to true.
    // While the page loads, isLoadingMore forces it to false, and it fires again only if the list
    // is still near the end afterwards.
    LaunchedEffect(canLoadMore) {
        if (canLoadMore) viewModel.sendEvent(FlashSaleEvent.LoadMore)
    }

    Box(modifier = modifier.fillMaxSize().background(PageBackground)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // A supplied topBar takes priority over the built-in AppTopBar; with neither, the gold
            // header starts at the top edge.
            if (topBar != null) {
                topBar()
            } else if (showStandaloneHeader) {
                AppTopBar(title = "福利秒杀", pagePath = "flash_sale", onBack = onBack)
            }
            FlashSaleHeader(group = state.selectedGroup)
            // The tab bar appears only after at least one group has arrived.
            if (state.groups.isNotEmpty()) {
                TimeGroupBar(
                    groups = state.groups,
                    selectedIndex = state.selectedIndex,
                    onSelect = { viewModel.sendEvent(FlashSaleEvent.SelectTab(it)) }
                )
            }
            // weight(1f) gives the refresh area all the height left below the header and tabs.
            PullToRefreshBox(
                isRefreshing = state.isRefreshing,
                onRefresh = { viewModel.sendEvent(FlashSaleEvent.Refresh) },
                modifier = Modifier.weight(1f)
            ) {
                when {
                    // The full-page spinner shows only for the first load. Once groups exist, a
                    // reload keeps the list on screen and progress shows in the pull indicator or
                    // footer.
                    state.isLoading && state.groups.isEmpty() -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(color = Gold) }

                    else -> {
                        val products = state.selectedGroup?.products.orEmpty()
                        // Computed once per composition for the selected group and shared by every
                        // card in the list.
                        val cardPolicy = flashSaleProductCardPolicy(state.selectedGroup)
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(horizontal = AppSpacing.small, vertical = AppSpacing.small),
                            verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
                        ) {
                            // The status item appears only when nothing is loading.
                            // fillParentMaxSize makes it as large as the list viewport, which
                            // centres it. A non-null error picks the error message, and its retry
                            // sends Load again.
                            if (products.isEmpty() && !state.isLoading) {
                                item(key = "empty") {
                                    EmptyProducts(
                                        message = state.error ?: "暂无秒杀商品",
                                        isError = state.error != null,
                                        onRetry = { viewModel.sendEvent(FlashSaleEvent.Load) },
                                        modifier = Modifier.fillParentMaxSize()
                                    )
                                }
                            } else {
                                // Items are keyed by product id, so item state follows a product
                                // when the list changes; LazyColumn needs these keys to be unique
                                // and throws on a repeated id.
                                items(
                                    count = products.size,
                                    key = { index -> products[index].id }
                                ) { index ->
                                    val product = products[index]
                                    FlashSaleProductCard(
                                        product = product,
                                        showSalesProgress = cardPolicy.showSalesProgress,
                                        onClick = if (cardPolicy.detailEnabled) remember(viewModel, product) { FlashSaleOpenDetailAction(viewModel, product) } else null
                                    )
                                }
                            }
                            // The footer exists only when there are products. Its minimum height
                            // keeps the row from collapsing while more pages remain but none is
                            // loading, when it shows nothing.
                            if (products.isNotEmpty()) {
                                item(key = "load_more") {
                                    Box(Modifier.fillMaxWidth().heightIn(min = 36.dp), Alignment.Center) {
                                        when {
                                            state.isLoadingMore -> CircularProgressIndicator(
                                                modifier = Modifier.size(AppSizes.progressMedium),
                                                color = Gold,
                                                strokeWidth = AppBorders.progress
                                            )
                                            !state.hasMore -> Text("没有更多了", color = TextTertiary, style = AppTypography.hint)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Placed last in the Box so the snackbar draws above the list, anchored to the bottom.
        AppSnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
    // The rules dialog is driven only by showRulesDialog, and dismissing it sends HideRules so the
    // flag is cleared in state.
    if (state.showRulesDialog) RulesDialog(state.rulesContent) { viewModel.sendEvent(FlashSaleEvent.HideRules) }
}

/**
 * Draws the gold header block for the given group: title with icon, schedule line and countdown. A
 * null group shows a zero countdown.
 */
@Composable
private fun FlashSaleHeader(group: FlashSaleGroup?) {
    // Keyed on stableKey, so switching groups starts from a fresh clock reading rather than the
    // previous group's last tick.
    val nowMs = remember(group?.stableKey) { mutableLongStateOf(currentTimeMillis()) }
    // Ticks once a second while the header stays composed. The loop ends only when stableKey
    // changes or the header leaves composition, either of which cancels this coroutine. Each tick
    // writes a new time and recomposes the countdown.
    LaunchedEffect(group?.stableKey) {
        while (true) {
            delay(1000L)
            nowMs.longValue = currentTimeMillis()
        }
    }
    val countdown = flashSaleCountdown(group, nowMs.longValue)
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp).background(
            Brush.horizontalGradient(listOf(HeaderGoldStart, HeaderGoldEnd))
        )
    ) {
        Row(
            modifier = Modifier.align(Alignment.TopStart).padding(start = AppSpacing.large, top = AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LightningIcon()
            Spacer(Modifier.width(AppSpacing.small))
            Text(
                "限时秒杀",
                color = TextPrimary,
                fontWeight = FontWeight.Black,
                lineHeight = AppTypography.keyData.lineHeight,
                style = AppTypography.keyData.copy(fontSize = 22.sp)
            )
        }
        // The title row, schedule line and countdown are each aligned in the Box on their own. The
        // fixed 48dp top padding places the schedule line under the title rather than stacking
        // them in a Column.
        Text(
            "每日10点 / 14点 / 20点 准时开抢",
            modifier = Modifier.align(Alignment.TopStart).padding(start = AppSpacing.large, top = 48.dp),
            color = Color(0xFF555555),
            fontWeight = FontWeight.Medium,
            lineHeight = AppTypography.hint.lineHeight,
            style = AppTypography.hint
        )
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(top = AppSpacing.large, end = AppSpacing.large),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(countdown.label, color = TextPrimary, fontWeight = FontWeight.Bold, style = AppTypography.hint)
            CountdownNumber(countdown.hours)
            CountdownSeparator()
            CountdownNumber(countdown.minutes)
            CountdownSeparator()
            CountdownNumber(countdown.seconds)
        }
    }
}

@Composable
private fun LightningIcon() {
    // The 1dp offset moves the icon down slightly relative to the title text beside it.
    Canvas(modifier = Modifier.size(20.dp).offset(y = 1.dp)) {
        // Path points are laid out on a 20×22 grid and scaled to the canvas size.
        val sx = size.width / 20f
        val sy = size.height / 22f
        val path = Path().apply {
            moveTo(11.5f * sx, 1.5f * sy)
            lineTo(2.5f * sx, 12f * sy)
            lineTo(9.5f * sx, 12f * sy)
            lineTo(7.5f * sx, 20.5f * sy)
            lineTo(18f * sx, 8.5f * sy)
            lineTo(11f * sx, 8.5f * sy)
            close()
        }
        // The path is stroked, not filled, so the bolt is an outline. The width is given in dp and
        // converted to pixels, so the line thickness does not scale with the canvas.
        drawPath(
            path = path,
            color = TextPrimary,
            style = Stroke(
                width = 2.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
}

@Composable
private fun CountdownNumber(value: String) {
    // The fixed 21dp width holds two digits. flashSaleCountdown caps hours at 99, so each value it
    // passes here stays two characters long.
    Box(
        modifier = Modifier
            .width(21.dp)
            .heightIn(min = 17.dp)
            .clip(AppShapes.tag)
            .background(TextPrimary),
        contentAlignment = Alignment.Center
    ) {
        Text(
            value,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            lineHeight = AppTypography.assistLabel.lineHeight,
            style = AppTypography.assistLabel
        )
    }
}

@Composable
private fun CountdownSeparator() {
    Text(":", color = TextPrimary, fontWeight = FontWeight.Bold, style = AppTypography.assistLabel)
}

/**
 * Picks a target time and label from the group's timing, then splits the remaining time into
 * zero-padded hours, minutes and seconds. The branch order matters: a start still in the future
 * wins over the end time, and the end counts only once the start has passed.
 */
internal fun flashSaleCountdown(group: FlashSaleGroup?, nowMs: Long): FlashSaleCountdown {
    val targetTimestamp: Long
    val label: String
    // With no group there is nothing to count down to, so the target is now and the display reads
    // 00:00:00 with the "距结束" label.
    if (group == null) {
        targetTimestamp = nowMs
        label = "距结束"
    } else if (group.startTimestamp > nowMs) {
        targetTimestamp = group.startTimestamp
        label = "距开始"
    } else if (group.endTimestamp > nowMs) {
        targetTimestamp = group.endTimestamp
        label = "距结束"
    } else {
        // Both start and end are at or before now, so the timer shows zeros with the "已结束" label.
        targetTimestamp = nowMs
        label = "已结束"
    }
    // The value is clamped at zero and divided with integer division, so partial seconds are
    // dropped. For example, 3,725,400 ms left gives 3725 seconds, which is 1 hour, 2 minutes and 5
    // seconds and shows as "01", "02", "05".
    val totalSeconds = ((targetTimestamp - nowMs).coerceAtLeast(0L)) / 1000L
    // Hours are capped at 99 so they fit the two-digit box. At 100 hours or more, minutes and
    // seconds keep counting while the hours stay at 99.
    val hours = (totalSeconds / 3600L).coerceAtMost(99L)
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return FlashSaleCountdown(
        label = label,
        hours = hours.toString().padStart(2, '0'),
        minutes = minutes.toString().padStart(2, '0'),
        seconds = seconds.toString().padStart(2, '0')
    )
}

@Composable
private fun TimeGroupBar(groups: List<FlashSaleGroup>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    val scrollState = rememberScrollState()
    Row(
        modifier = Modifier.fillMaxWidth().height(71.dp).background(AppColors.surface)
            .horizontalScroll(scrollState).padding(horizontal = AppSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        groups.forEachIndexed { index, group ->
            TimeGroupItem(group.groupTitle, group.groupStatusName, selectedIndex == index) { onSelect(index) }
        }
    }
}

@Composable
private fun TimeGroupItem(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(TimeCardWidth).height(TimeCardHeight).clip(AppShapes.card)
            .background(if (selected) Gold else PageBackground)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = if (selected) TextPrimary else TextSecondary, fontWeight = FontWeight.Bold,
            lineHeight = AppTypography.sectionTitle.lineHeight,
            style = AppTypography.sectionTitle.copy(fontSize = 14.sp), maxLines = 1)
        Text(subtitle, color = if (selected) TextPrimary else TextTertiary, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            lineHeight = AppTypography.assistLabel.lineHeight,
            style = AppTypography.assistLabel, maxLines = 1)
    }
}

/**
 * Shows one product row: image, name, price with optional struck-through original price, optional
 * sales progress and a buy-state button. The row is clickable only when onClick is non-null.
 */
@Composable
internal fun FlashSaleProductCard(
    product: FlashSaleProduct,
    showSalesProgress: Boolean,
    onClick: (() -> Unit)?
) {
    // The shown price comes from the last attrValues entry's calcTotalPrice. A product with no
    // attrValues shows 0.0.
    val lastSku = product.attrValues.lastOrNull()
    val price = lastSku?.calcTotalPrice() ?: 0.0
    val priceInt = formatDecimal2(price)
    // The original price is kept only when it is strictly higher than the sale price; null, equal
    // or lower values hide the struck-through text.
    val originPrice = product.originalPrice?.takeIf { it > price }
    // Negative sales or stock count as zero. With sales 30 and stock 70, total is 100 and progress
    // is 0.3. With both at 0, the divisor is clamped to 1 and progress is 0.
    val soldCount = product.sales.coerceAtLeast(0)
    val totalCount = soldCount + product.stock.coerceAtLeast(0)
    val progress = (soldCount.toFloat() / totalCount.coerceAtLeast(1).toFloat()).coerceIn(0f, 1f)
    // Availability depends on stock alone. A sold-out card keeps any click handler but shows the
    // grey button with "抢光了".
    val available = product.stock > 0

    Row(
        modifier = Modifier.fillMaxWidth().height(124.dp)
            .shadow(
                elevation = AppElevation.medium,
                shape = AppShapes.card,
                ambientColor = Color.Black.copy(alpha = 0.03f),
                spotColor = Color.Black.copy(alpha = 0.03f)
            ).clip(AppShapes.card)
            .background(AppColors.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = product.image, contentDescription = product.storeName,
            modifier = Modifier.size(100.dp).clip(AppShapes.card).background(PageBackground),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // The button box is aligned to CenterEnd over the 73dp text column and shifted 8dp down,
        // so it overlaps the column's right side instead of taking a row of its own.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            Column(Modifier.fillMaxWidth().height(73.dp)) {
                Text(product.storeName, color = TextPrimary, fontWeight = FontWeight.Bold,
                    lineHeight = AppTypography.body.lineHeight,
                    style = AppTypography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(AppSpacing.small))
                Row(
                    modifier = Modifier.heightIn(min = 22.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(
                        "¥$priceInt",
                        color = SaleRed,
                        fontWeight = FontWeight.Bold,
                        lineHeight = AppTypography.pageTitle.lineHeight,
                        style = AppTypography.pageTitle
                    )
                    if (originPrice != null) {
                        Spacer(Modifier.width(AppSpacing.compact))
                        Text("¥" + formatFlashSaleOriginalPrice(originPrice), modifier = Modifier.padding(bottom = AppSpacing.micro),
                            color = TextTertiary, textDecoration = TextDecoration.LineThrough, style = AppTypography.hint)
                    }
                }
                if (showSalesProgress) {
                    Spacer(Modifier.height(AppSpacing.tiny))
                    // The bar is a fixed 140dp track. The gold fill takes the progress fraction of
                    // that width, and at zero progress the fill is not drawn at all.
                    Box(Modifier.width(140.dp).height(6.dp).clip(AppShapes.tag).background(TrackGray)) {
                        if (progress > 0f) Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(Gold))
                    }
                    Spacer(Modifier.height(AppSpacing.hairline))
                    Text("已抢${soldCount}件", color = TextTertiary, style = AppTypography.assistLabel)
                }
            }
            Box(
                modifier = Modifier.align(Alignment.CenterEnd).offset(y = 8.dp).width(64.dp).heightIn(min = 30.dp)
                    .clip(AppShapes.largeCard).background(if (available) SaleRed else Color(0xFFCCCCCC)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    if (available) "立即抢" else "抢光了",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    lineHeight = AppTypography.hint.lineHeight,
                    style = AppTypography.hint
                )
            }
        }
    }
}

/**
 * Groups that isHistoryFlashSaleGroup accepts hide both the buy button and sales progress. A null
 * group is not treated as history, so both stay on.
 */
internal fun flashSaleProductCardPolicy(group: FlashSaleGroup?): FlashSaleProductCardPolicy {
    val isHistory = group?.let(::isHistoryFlashSaleGroup) == true
    return FlashSaleProductCardPolicy(
        detailEnabled = !isHistory,
        showSalesProgress = !isHistory
    )
}

/**
 * Adds thousands separators to the integer part of formatDecimal2's output and drops a fraction of
 * exactly "00". If formatDecimal2 gives "1234.50", the integer part "1234" is reversed to "4321",
 * chunked into "432" and "1", joined as "432,1" and reversed to "1,234", so the result is
 * "1,234.50". "1234.00" would give "1,234".
 */
internal fun formatFlashSaleOriginalPrice(value: Double): String {
    val formatted = formatDecimal2(value)
    val integer = formatted.substringBefore('.').reversed().chunked(3).joinToString(",").reversed()
    // When the formatted text has no dot, the fraction is empty and the result is "integer."
    // followed by nothing.
    val fraction = formatted.substringAfter('.', "")
    return if (fraction == "00") integer else "$integer.$fraction"
}

@Composable
private fun EmptyProducts(
    message: String,
    isError: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // In the error case, the status type is inferred from the message with an empty code.
    // Otherwise the plain empty state is used with fixed text.
    val statusType = if (isError) inferCommonStatusType("", message) else CommonStatusType.EMPTY
    CommonStatusContent(
        type = statusType,
        onAction = if (isError) onRetry else null,
        modifier = modifier.fillMaxSize(),
        title = if (isError) null else "暂无数据",
        description = message
    )
}

@Composable
private fun RulesDialog(content: String, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false is passed so the full-screen scrim below is not held to the
    // platform's default dialog width.
    AppDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The dimmed backdrop fills the window, and tapping it dismisses the dialog.
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0x80000000)).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.width(318.dp).clip(AppShapes.pill)
                    .background(Brush.verticalGradient(listOf(Color(0xFFFFF5D2), Color.White)))
                    .padding(horizontal = AppSpacing.section)
                    .padding(top = 60.dp, bottom = AppSpacing.spacious)
                    .clickable(onClick = {}),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "规则介绍",
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.keyData
                )
                Spacer(Modifier.height(AppSpacing.large))
                Text(
                    content.ifBlank { "加载中..." },
                    modifier = Modifier.heightIn(min = 220.dp),
                    color = TextPrimary,
                    style = AppTypography.body
                )
                Spacer(Modifier.height(AppSpacing.section))
                // The confirm button uses the same onDismiss as the backdrop and the system
                // dismiss request, so all three close the dialog the same way.
                Box(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                        .clip(AppShapes.card).background(Gold)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center
                ) {
                    Text("我已了解", color = TextPrimary, fontWeight = FontWeight.Bold, style = AppTypography.button)
                }
            }
        }
    }
}
