/*
 * Renders the product catalog: a row of department tabs, a row of category tabs, a sort and filter
 * bar, a two-column product list with paging and pull-to-refresh, a sort-option overlay and a
 * filter drawer. All data comes from the view model's uiState. Every user choice becomes a copy of
 * the current query sent as ShoppingEvent.Select, so the screen itself keeps only two UI flags,
 * sortExpanded and filterOpen. Becoming visible sends Refresh, and becoming hidden closes both
 * overlays. The list is rebuilt for each query and asks for the next page when the last two rows
 * come into view.
 */
package com.garderex.userapp.feature.home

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
import com.garderex.userapp.domain.model.HomeProduct
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppBackHandler
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.ShopSort

/** 商品目录：部门与分类 Tab、排序栏和商品网格。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShoppingCatalogScreen(
    viewModel: ShoppingCatalogViewModel,
    isVisible: Boolean,
    onProductDetail: (Long) -> Unit,
    onMerchantDetail: (Long) -> Unit
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // stops updating while the host is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val query = state.query
    val config = state.config
    // This is null while config is not loaded or when no department code matches query.department,
    // and in either case the category row is not drawn.
    val selectedDepartment = config?.departments?.firstOrNull { it.code == query.department }
    // rememberSaveable keeps both flags across configuration changes, so an open sort overlay or
    // filter drawer stays open after a rotation.
    var sortExpanded by rememberSaveable { mutableStateOf(false) }
    var filterOpen by rememberSaveable { mutableStateOf(false) }

    // Back closes the sort overlay only while the screen is visible and the overlay is open;
    // otherwise the back press is left to other handlers.
    AppBackHandler(enabled = isVisible && sortExpanded) { sortExpanded = false }
    // Keyed on isVisible, so this runs again on every visibility change: showing the screen
    // reloads data, and hiding it clears the overlays so they are not still open on return.
    LaunchedEffect(isVisible) {
        if (isVisible) viewModel.sendEvent(ShoppingEvent.Refresh) else {
            sortExpanded = false
            filterOpen = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(AppColors.background)) {
        // The whole header, including the sort bar, is left out when departments is null or empty.
        config?.departments?.takeIf { it.isNotEmpty() }?.let { departments ->
            Column(modifier = Modifier.fillMaxWidth().background(AppColors.surface)) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                        .padding(horizontal = AppSpacing.medium),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.large),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    departments.forEach { department ->
                        CatalogTab(department.name, department.code == query.department) {
                            sortExpanded = false
                            // Tapping the department already selected sends nothing. A switch
                            // clears categoryId, because a category id belongs to the old
                            // department's list.
                            if (department.code != query.department) {
                                viewModel.sendEvent(ShoppingEvent.Select(query.copy(department = department.code, categoryId = null)))
                            }
                        }
                    }
                }
                HorizontalDivider()
                selectedDepartment?.categories?.takeIf { it.isNotEmpty() }?.let { categories ->
                    // 切换部门时重建分类行，滚动位置随之重置
                    key(query.department) {
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                                .padding(horizontal = AppSpacing.medium),
                            horizontalArrangement = Arrangement.spacedBy(AppSpacing.large),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The "all" tab is selected whenever categoryId is null. Unlike the
                            // department tabs, it and the category tabs send Select even when
                            // already selected.
                            CatalogTab("全部", query.categoryId == null) {
                                sortExpanded = false
                                viewModel.sendEvent(ShoppingEvent.Select(query.copy(categoryId = null)))
                            }
                            categories.forEach { category ->
                                CatalogTab(category.name, query.categoryId == category.id) {
                                    sortExpanded = false
                                    viewModel.sendEvent(ShoppingEvent.Select(query.copy(categoryId = category.id)))
                                }
                            }
                        }
                    }
                    HorizontalDivider()
                }
            }

            // The sort bar sits inside the departments let, so it is hidden together with the tabs
            // when there are no departments.
            CatalogSortBar(
                sort = query.sort,
                expanded = sortExpanded,
                filtered = query.filters.active,
                onToggle = { sortExpanded = !sortExpanded },
                onSort = { sort ->
                    sortExpanded = false
                    viewModel.sendEvent(ShoppingEvent.Select(query.copy(sort = sort)))
                },
                onFilter = {
                    sortExpanded = false
                    filterOpen = true
                }
            )
        }

        // weight(1f) gives this box all the height left under the header. The sort overlay below
        // is drawn inside it, so the overlay never covers the tabs or the sort bar.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // 查询变化时重建列表状态
            key(query) {
                // Because of key(query), any change to department, category, sort or filters
                // creates a fresh list state, and the list starts again at the top.
                val listState = rememberLazyListState()
                val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                // totalItemsCount counts rows of two products, plus the footer item when one is
                // shown. With 10 products there are 5 rows (indices 0 to 4), so the threshold is 5
                // - 2 = 3, and nearEnd becomes true once row 3 is the last visible row.
                val nearEnd = last != null && last.index >= listState.layoutInfo.totalItemsCount - 2
                // page, loading and failed are keys so that, after a page arrives while the user
                // is still near the end, the effect runs again and asks for the next page.
                // Checking failed stops a failed page from being retried in a loop.
                LaunchedEffect(isVisible, nearEnd, state.page, state.loading, state.failed) {
                    if (isVisible && nearEnd && !state.failed && !state.loading) viewModel.sendEvent(ShoppingEvent.NextPage)
                }
                // The refresh indicator shows only while the first page loads, so loading later
                // pages does not show a spinner over the list.
                PullToRefreshBox(
                    isRefreshing = state.loading && state.page == 0,
                    onRefresh = { viewModel.sendEvent(ShoppingEvent.Refresh) },
                    modifier = Modifier.fillMaxSize()
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(
                            start = AppSpacing.small,
                            top = AppSpacing.micro,
                            end = AppSpacing.small,
                            bottom = AppSpacing.small
                        ),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
                    ) {
                        // Products are paired into rows, and the last row may hold only one
                        // product. The key is the first product's id, so product ids must be
                        // unique: LazyColumn throws on duplicate keys.
                        items(state.products.chunked(2), key = { row -> row.first().id }) { row ->
                            ProductRow(row, onProductDetail, onMerchantDetail)
                        }
                        // On failure the footer is shown even when earlier pages are already
                        // listed. The empty message appears only after loading has finished with
                        // no products.
                        if (state.failed || (!state.loading && state.products.isEmpty())) {
                            item {
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.emptyState),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // The message is chosen in order: the failure text first, then
                                    // the text for a config with an empty department list, then
                                    // the plain empty text.
                                    Text(
                                        text = if (state.failed) "商品加载失败" else if (state.config?.departments?.isEmpty() == true) "暂无商品分类" else "暂无商品",
                                        color = AppColors.textSecondary
                                    )
                                    // Retry repeats the page request when state.canLoadMore is
                                    // true, and otherwise reloads from the start.
                                    if (state.failed) TextButton(onClick = { viewModel.sendEvent(if (state.canLoadMore) ShoppingEvent.NextPage else ShoppingEvent.Refresh) }) { Text("点击重试") }
                                }
                            }
                        }
                    }
                }
            }
            // Box stacks its children in order, so the scrim covers the list and the options
            // column is drawn above the scrim. Tapping the scrim only closes the overlay.
            if (sortExpanded) {
                Box(
                    modifier = Modifier.fillMaxSize().background(AppColors.imageOverlay.copy(alpha = 0.5f))
                        .clickable(role = Role.Button, onClickLabel = "关闭排序选项") { sortExpanded = false }
                )
                RecommendationOptions(query.sort) { sort ->
                    sortExpanded = false
                    viewModel.sendEvent(ShoppingEvent.Select(query.copy(sort = sort)))
                }
            }
        }
    }

    // groups is empty while config is not loaded, so the drawer can still open without any filter
    // groups.
    val groups = state.config?.groups.orEmpty()
    // The drawer also depends on isVisible, so it is not drawn while the screen is hidden, even
    // before the LaunchedEffect resets filterOpen.
    if (isVisible && filterOpen) {
        ShoppingFilterDrawer(
            groups = groups,
            applied = query.filters,
            appliedCount = state.total,
            countMatches = { filters -> viewModel.count(query, filters) },
            onDismiss = { filterOpen = false },
            onApply = { filters ->
                filterOpen = false
                viewModel.sendEvent(ShoppingEvent.Select(query.copy(filters = filters)))
            }
        )
    }
}

/**
 * Builds the bar of four actions: the recommendation dropdown toggle, sales, labor cost with a
 * direction, and filter. Each action reports a choice through a callback; the bar itself holds no
 * state.
 */
@Composable
private fun CatalogSortBar(
    sort: ShopSort,
    expanded: Boolean,
    filtered: Boolean,
    onToggle: () -> Unit,
    onSort: (ShopSort) -> Unit,
    onFilter: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(AppColors.surfaceMuted)
            .padding(horizontal = AppSpacing.medium),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label shows the current sort's recommendation text, or the fixed default when the
        // sort has none. The action is marked active only when the current sort carries a
        // recommendation.
        SortAction(
            label = sort.recommendation ?: "综合推荐",
            active = sort.recommendation != null,
            description = if (expanded) "已展开" else "已收起",
            icon = { color -> SortIcon(if (expanded) SortGlyph.UP else SortGlyph.DOWN, color) },
            onClick = onToggle
        )
        SortAction("销量", sort == ShopSort.SALES) { onSort(ShopSort.SALES) }
        // Tapping this while the sort is LABOR_ASC switches to LABOR_DESC; from any other sort,
        // including LABOR_DESC, it switches to LABOR_ASC. The icon greys out the arrow for the
        // direction not in use, and both arrows keep the plain color when neither labor sort is
        // active.
        SortAction(
            label = "工费",
            active = sort == ShopSort.LABOR_ASC || sort == ShopSort.LABOR_DESC,
            description = when (sort) {
                ShopSort.LABOR_ASC -> "从低到高"
                ShopSort.LABOR_DESC -> "从高到低"
                else -> null
            },
            icon = { color ->
                SortIcon(
                    glyph = SortGlyph.BOTH,
                    color = color,
                    upColor = if (sort == ShopSort.LABOR_DESC) AppColors.textHint else color,
                    downColor = if (sort == ShopSort.LABOR_ASC) AppColors.textHint else color
                )
            }
        ) { onSort(if (sort == ShopSort.LABOR_ASC) ShopSort.LABOR_DESC else ShopSort.LABOR_ASC) }
        // The filter action is shown as active whenever query.filters.active is true, whatever the
        // sort is.
        SortAction("筛选", filtered, icon = { color -> SortIcon(SortGlyph.FILTER, color) }, onClick = onFilter)
    }
}

/**
 * Draws one sort action with a touch target of at least 44dp. Accessibility services read the
 * selected flag, and the stateDescription is set only when a description is given.
 */
@Composable
private fun SortAction(
    label: String,
    active: Boolean,
    description: String? = null,
    icon: (@Composable (Color) -> Unit)? = null,
    onClick: () -> Unit
) {
    val textColor = if (active) AppColors.textPrimary else AppColors.textSecondary
    val iconColor = if (active) AppColors.textPrimary else AppColors.textHint
    Row(
        modifier = Modifier.heightIn(min = 44.dp).widthIn(min = 44.dp)
            .semantics {
                selected = active
                description?.let { stateDescription = it }
            }
            .clickable(role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = textColor, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        icon?.invoke(iconColor)
    }
}

/**
 * Lists, in ShopSort declaration order, only the entries that have a recommendation label. The
 * current sort is drawn in the error color, in bold, with a check mark.
 */
@Composable
private fun RecommendationOptions(sort: ShopSort, onSelect: (ShopSort) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface)
            .verticalScroll(rememberScrollState())
            .padding(vertical = AppSpacing.small),
        horizontalAlignment = Alignment.Start
    ) {
        ShopSort.entries.forEach { option ->
            val label = option.recommendation ?: return@forEach
            val selected = sort == option
            val color = if (selected) AppColors.error else AppColors.textPrimary
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                    .semantics { this.selected = selected }
                    .clickable(role = Role.Button) { onSelect(option) }
                    .padding(horizontal = AppSpacing.medium),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (selected) SortIcon(SortGlyph.CHECK, color)
                Text(label, color = color, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Draws one tab with Role.Tab semantics, a selected flag and a touch target at least 44dp high.
 */
@Composable
private fun CatalogTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.heightIn(min = 44.dp)
            .semantics { this.selected = selected }
            .clickable(role = Role.Tab, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = if (selected) AppColors.textPrimary else AppColors.textSecondary, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        CatalogUnderline(selected)
    }
}

@Composable
private fun CatalogUnderline(selected: Boolean) {
    // An unselected tab still draws a transparent underline, so selected and unselected tabs keep
    // the same height and the row does not shift when the selection changes.
    if (selected) HorizontalDivider(modifier = Modifier.padding(top = AppSpacing.micro).width(16.dp), color = AppColors.actionGold)
    else HorizontalDivider(modifier = Modifier.padding(top = AppSpacing.micro).width(16.dp), color = Color.Transparent)
}

/** 排序与筛选图标：按图标尺寸比例坐标绘制的折线路径。 */
@Composable
fun SortIcon(
    glyph: SortGlyph,
    color: Color,
    upColor: Color = color,
    downColor: Color = color,
    iconSize: Dp = 14.dp
) {
    // All glyph points are fractions of the canvas size, so the same shapes scale with iconSize.
    Canvas(modifier = Modifier.size(iconSize)) {
        // The stroke width is a fixed 1.6dp and does not change with iconSize.
        val stroke = Stroke(1.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        // points.first() throws on an empty list, so every glyph must pass at least one point; the
        // glyphs below use three to seven.
        fun path(color: Color, points: List<Offset>) {
            Path().apply {
                val first = points.first()
                // For example, with the default 14dp icon the point (0.5, 0.34) maps to 7dp across
                // and 4.76dp down, in pixels.
                moveTo(first.x * size.width, first.y * size.height)
                points.drop(1).forEach { lineTo(it.x * size.width, it.y * size.height) }
            }.let { drawPath(it, color, style = stroke) }
        }
        when (glyph) {
            SortGlyph.UP -> path(color, listOf(Offset(0.22f, 0.62f), Offset(0.5f, 0.34f), Offset(0.78f, 0.62f)))
            SortGlyph.DOWN -> path(color, listOf(Offset(0.22f, 0.38f), Offset(0.5f, 0.66f), Offset(0.78f, 0.38f)))
            // BOTH draws two separate chevrons so that the up arrow and the down arrow can take
            // different colors.
            SortGlyph.BOTH -> {
                path(upColor, listOf(Offset(0.25f, 0.4f), Offset(0.5f, 0.2f), Offset(0.75f, 0.4f)))
                path(downColor, listOf(Offset(0.25f, 0.6f), Offset(0.5f, 0.8f), Offset(0.75f, 0.6f)))
            }
            SortGlyph.FILTER -> path(color, listOf(Offset(0.5f, 0.8f), Offset(0.5f, 0.56f), Offset(0.18f, 0.26f), Offset(0.18f, 0.2f), Offset(0.82f, 0.2f), Offset(0.82f, 0.26f), Offset(0.66f, 0.41f)))
            SortGlyph.CHECK -> path(color, listOf(Offset(0.14f, 0.52f), Offset(0.39f, 0.76f), Offset(0.87f, 0.25f)))
        }
    }
}

// One row of up to two product cards; a lone product keeps half the width.
@Composable
private fun ProductRow(products: List<HomeProduct>, onProductDetail: (Long) -> Unit, onMerchantDetail: (Long) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        products.forEach { product ->
            Box(Modifier.weight(1f)) { HomeProductCard(product, { onProductDetail(product.id) }, onMerchantDetail) }
        }
        if (products.size == 1) Spacer(Modifier.weight(1f))
    }
}
