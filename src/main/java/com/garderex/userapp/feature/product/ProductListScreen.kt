/*
 * The product search and list page driven by ProductListViewModel: a search box, the search
 * history and hot keywords before a search, the discovery products, and the result grid with its
 * paging, retry and empty states. A product click opens its detail through the view model's
 * effect.
 */
package com.garderex.userapp.feature.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppTextField
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.navigation.AppRoutes

/**
 * Renders the search page from ProductListViewModel's uiState and sends a ProductListEvent for
 * every input: query edits, submit, category and keyword taps, retries, product clicks and paging.
 * While isSearching is false it shows the history and hot-keyword section above the discovery
 * products. Once searching, it picks one of a loading, error-retry, empty or result-grid state.
 * Paging comes from a footer grid item that sends LoadMore. Screen entry and effect collection
 * share one LaunchedEffect, and SearchGoldText is internal so other files in the package can reuse
 * the gold.
 */
internal val SearchGoldText = AppColors.textGold
private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProductListScreen(
    viewModel: ProductListViewModel,
    onBack: () -> Unit,
    onProductClick: (Long) -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and each
    // new state recomposes the page.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered so one host survives recomposition; the same instance goes to the effect
    // collector and to SnackbarHost, so collected effects can appear as snackbars.
    val snackbarHostState = remember { SnackbarHostState() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on viewModel, so this runs once per view model instance: ScreenEntered is sent first,
    // then collect suspends for as long as the screen stays composed. A new view model restarts it
    // and sends ScreenEntered again.
    LaunchedEffect(viewModel) {
        viewModel.sendEvent(ProductListEvent.ScreenEntered)
        // The focus manager and keyboard controller are captured when collection starts; the
        // keyboard controller can be null, because LocalSoftwareKeyboardController.current is
        // nullable.
        viewModel.effect.collect(ProductListEffectCollector(snackbarHostState, focusManager, keyboard, onProductClick))
    }
    AppPageScaffold(
        title = "搜索",
        pagePath = AppRoutes.PRODUCT_LIST,
        onBack = onBack,
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(AppColors.background)) {
            Row(Modifier.fillMaxWidth().padding(AppSpacing.medium), verticalAlignment = Alignment.CenterVertically) {
                // The field is fully controlled by state: each keystroke is sent as QueryChanged
                // and only shows once the view model writes it back into query.
                AppTextField(
                    value = state.query,
                    onValueChange = { viewModel.sendEvent(ProductListEvent.QueryChanged(it)) },
                    modifier = Modifier.weight(1f).testTag("product_search_input"),
                    placeholder = "搜索商品",
                    singleLine = true,
                )
                // SubmitSearch carries no text, so the view model searches with the query it
                // already holds in state.
                TextButton(onClick = { viewModel.sendEvent(ProductListEvent.SubmitSearch) }, modifier = Modifier.testTag("product_search_submit")) {
                    Text("搜索", color = SearchGoldText)
                }
            }
            // The category row is omitted when the list is empty. Each tap sends that category's
            // id, and the entry whose id equals selectedCategoryId is drawn in gold.
            if (state.categories.isNotEmpty()) {
                FlowRow(Modifier.padding(horizontal = AppSpacing.medium), horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                    state.categories.forEach { category ->
                        Text(
                            category.name,
                            color = if (category.id == state.selectedCategoryId) SearchGoldText else TextDark,
                            modifier = Modifier.clickable { viewModel.sendEvent(ProductListEvent.SelectCategory(category.id)) },
                        )
                    }
                }
            }
            // History and hot keywords belong only to the pre-search view, together with discovery
            // products.
            if (!state.isSearching) {
                SearchKeywords(state, viewModel)
            }
            val products = if (state.isSearching) state.products else state.discoveryProducts
            // The first matching branch wins. The loading and error placeholders need an empty
            // list, so a page load or error with results already shown keeps the grid. For
            // example, isSearching with isLoading and 20 products falls to the grid. Outside a
            // search every case reaches the grid, even with no discovery products.
            when {
                state.isSearching && state.isLoading && products.isEmpty() -> Box(Modifier.fillMaxWidth()) {
                    ComposableSingletonsProductListScreenKt.`lambda$53172740`(this)
                    Text("加载中…", color = TextGray, modifier = Modifier.align(Alignment.Center).padding(AppSpacing.large))
                }
                state.isSearching && state.errorMessage != null && products.isEmpty() -> TextButton(
                    onClick = { viewModel.sendEvent(ProductListEvent.Retry) },
                    content = ComposableSingletonsProductListScreenKt.`lambda$1119649989`,
                )
                // Checked after loading and error, so the empty text never covers an in-flight
                // first load or a failure.
                state.isSearching && state.showEmpty -> Text(
                    "没有找到相关商品",
                    color = TextGray,
                    modifier = Modifier.padding(AppSpacing.large).testTag("product_search_empty"),
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(AppSpacing.medium),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                ) {
                    val onClick: (Long) -> Unit = { viewModel.sendEvent(ProductListEvent.OnProductClick(it)) }
                    // Items are keyed by product id, so ids must be unique within the list;
                    // Compose lazy layouts reject duplicate keys.
                    items(
                        count = products.size,
                        key = { index -> products[index].id },
                        span = ProductGridSpan({ _, _ -> GridItemSpan(1) }, products),
                    ) { index -> ProductGridItem(products, onClick)(this, index) }
                    // The paging footer exists only while searching with more pages and at least
                    // one result, so discovery mode never pages.
                    if (state.isSearching && state.hasMore && products.isNotEmpty()) {
                        // maxLineSpan makes the footer fill a whole row of the two-column grid.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            // The grid is lazy, so this fires when the footer is first composed
                            // near the end of the list, and again whenever the product count
                            // changes while it stays visible. A page of 20 taking the size from 20
                            // to 40 sends another LoadMore; a load that adds nothing leaves the
                            // size unchanged and sends no repeat.
                            LaunchedEffect(products.size) { viewModel.sendEvent(ProductListEvent.LoadMore) }
                            ComposableSingletonsProductListScreenKt.`lambda$-1688573544`(this)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The history header and its clear action appear only when there is history. The hot-search
 * heading always shows, even with no keywords. Tapping either chip list sends SelectKeyword with
 * the chip text. A discovery error is shown as tappable text that sends RetryDiscoveryProducts.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SearchKeywords(state: ProductListState, viewModel: ProductListViewModel) {
    Column(Modifier.padding(horizontal = AppSpacing.medium), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        if (state.searchHistory.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("搜索历史", color = TextDark, style = AppTypography.sectionTitle)
                Text("清除", color = TextGray, modifier = Modifier.clickable { viewModel.sendEvent(ProductListEvent.ClearHistory) })
            }
            KeywordChips(state.searchHistory) { viewModel.sendEvent(ProductListEvent.SelectKeyword(it)) }
        }
        Text("热门搜索", color = TextDark, style = AppTypography.sectionTitle)
        KeywordChips(state.hotKeywords) { viewModel.sendEvent(ProductListEvent.SelectKeyword(it)) }
        state.discoveryError?.let {
            Text(it, color = TextGray, modifier = Modifier.clickable { viewModel.sendEvent(ProductListEvent.RetryDiscoveryProducts) })
        }
    }
}

/**
 * Chips wrap onto new lines. Clip comes before background and clickable, so both the fill and the
 * ripple follow the pill shape. Padding comes after clickable, so the whole padded pill is the tap
 * target.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KeywordChips(keywords: List<String>, onClick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        keywords.forEach { keyword ->
            Text(
                keyword,
                color = TextDark,
                style = AppTypography.hint,
                modifier = Modifier.clip(AppShapes.pill).background(AppColors.surface).clickable { onClick(keyword) }
                    .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
            )
        }
    }
}

/**
 * Builds a card whose tag embeds the product id for tests. The image is forced square by
 * aspectRatio(1f), and the name is cut to two lines with an ellipsis.
 */
@Composable
internal fun SearchProductCard(product: Product, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(AppShapes.card).background(AppColors.surface).clickable(onClick = onClick)
            .testTag("product_card_${product.id}"),
    ) {
        AsyncImage(model = product.imageUrl, contentDescription = product.name, modifier = Modifier.fillMaxWidth().aspectRatio(1f))
        Column(Modifier.padding(AppSpacing.small), verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
            Text(product.name, color = TextDark, style = AppTypography.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("¥${product.price.formatYuan()}", color = AppColors.price)
            // The weight line is skipped when blank, so cards without it are shorter.
            if (product.weightText.isNotBlank()) Text(product.weightText, color = TextGray, style = AppTypography.hint)
        }
    }
}
