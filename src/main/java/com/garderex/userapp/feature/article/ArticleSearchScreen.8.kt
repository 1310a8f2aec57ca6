/*
 * Renders the product half of the article search screen: a category strip above a pull-to-refresh,
 * two-column product grid, with paging driven by scroll position. Before any product search
 * starts, the same grid shows recommendations, so the list, its loading flag, its error and its
 * retry event are all picked from one of two state sets. Scroll position feeds a derived flag, and
 * an effect turns a true flag into a LoadMore event only while isActive holds. Every user action
 * leaves as an ArticleSearchEvent passed to send, so this composable owns no data beyond the
 * grid's scroll state.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridLayoutInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.feature.home.ProductCategoryTabs

/**
 * File-level aliases for the gold accent and hint colour, reused by spinners, buttons and hint
 * texts below.
 */
private val BrandGold = AppColors.actionGold
private val HintText = AppColors.textHint

/**
 * The opt-in is needed because PullToRefreshBox is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProductResults(
    state: ArticleSearchState,
    send: (ArticleSearchEvent) -> Unit,
    isActive: Boolean
) {
    val keyboardController: SoftwareKeyboardController? = LocalSoftwareKeyboardController.current
    val focusManager: FocusManager = LocalFocusManager.current
    // Recommendations are shown until a product search has been started.
    val showRecommendations: Boolean = !state.productSearched && !state.productLoading
    // Once a search starts, or productLoading becomes true, these three values switch to the
    // search fields, so the branches below never mix the two sources.
    val products: List<Product> = if (showRecommendations) state.recommendedProducts else state.products
    val loading: Boolean = if (showRecommendations) state.recommendationsLoading else state.productLoading
    val error: String? = if (showRecommendations) state.recommendationsError else state.productError
    // Remembered on send and the mode, so the pull-to-refresh and error buttons get a stable
    // lambda that still sends the retry event for the current mode.
    val onRetryProducts: () -> Unit = remember(send, showRecommendations) {
        {
            if (showRecommendations) send(ArticleSearchEvent.RetryRecommendations) else send(ArticleSearchEvent.RetryProductSearch)
        }
    }

    // The scroll state is created here rather than inside the grid branch, so it survives the grid
    // leaving composition while the list is empty or loading.
    val gridState: LazyGridState = rememberLazyGridState()
    
    // state is a plain parameter, not snapshot state, so derivedStateOf cannot see its changes;
    // the keys rebuild the derived state whenever a paging field changes, otherwise it would keep
    // judging stale counts and flags.
    val shouldLoadMore: State<Boolean> = remember(gridState, state.products.size, state.productHasMore, state.productLoading, state.productRefreshing, state.productLoadingMore, state.productLoadMoreError) {
        derivedStateOf {
            val layoutInfo: LazyGridLayoutInfo = gridState.layoutInfo
            val lastVisibleItem: LazyGridItemInfo? = layoutInfo.visibleItemsInfo.lastOrNull()
            shouldAutoLoadArticleSearch(
                lastVisibleIndex = lastVisibleItem?.index ?: -1,
                totalItemsCount = layoutInfo.totalItemsCount,
                productsCount = state.products.size,
                hasScrolledAfterSearch = gridState.firstVisibleItemIndex > 0 || gridState.firstVisibleItemScrollOffset > 0,
                hasMore = state.productHasMore,
                loading = state.productLoading,
                refreshing = state.productRefreshing,
                loadingMore = state.productLoadingMore,
                hasLoadMoreError = state.productLoadMoreError != null
            )
        }
    }

    // Keyed on the flag's value, so LoadMore is sent once each time the flag turns true or the
    // screen becomes active with it true; staying true does not resend.
    LaunchedEffect(shouldLoadMore.value, isActive) {
        if (shouldLoadMore.value && isActive) send(ArticleSearchEvent.LoadMore)
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The order of branches matters: a category error replaces the tabs even when categories
        // were already loaded, and the spinner shows only while none are loaded yet.
        when {
            state.productCategoriesLoading && state.productCategories.isEmpty() -> Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(AppSizes.progressButton), color = BrandGold)
            }
            state.productCategoriesError != null -> TextButton(
                onClick = { send(ArticleSearchEvent.RetryProductCategories) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = state.productCategoriesError,
                    color = HintText,
                    style = AppTypography.hint
                )
            }
            state.productCategories.isNotEmpty() -> ProductCategoryTabs(
                categories = state.productCategories,
                selectedCategoryId = state.selectedProductCategoryId,
                onSelect = { categoryId ->
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    send(ArticleSearchEvent.SelectProductCategory(categoryId))
                },
                modifier = Modifier
                    .background(AppColors.surface)
                    .testTag("article_search_product_categories")
            )
        }

        // The refresh indicator follows productRefreshing in both modes, and a pull sends the same
        // retry event as the error button.
        PullToRefreshBox(
            isRefreshing = state.productRefreshing,
            onRefresh = onRetryProducts,
            modifier = Modifier.weight(1f)
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                when {
                    // A spinner replaces the list only when there is nothing to show; with 10
                    // products loaded and loading true, the grid stays visible.
                    loading && products.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = BrandGold, strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "加载中...",
                                style = AppTypography.hint,
                                color = HintText
                            )
                        }
                    }
                    // An error is shown full-screen only with an empty list; with products present
                    // the grid stays and paging errors go to the footer.
                    error != null && products.isEmpty() -> Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = error,
                            color = AppColors.textTertiary,
                            style = AppTypography.bodyTiny
                        )
                        Spacer(modifier = Modifier.height(AppSpacing.md))
                        TextButton(onClick = onRetryProducts) {
                            Text(
                                text = "重试",
                                color = BrandGold,
                                style = AppTypography.bodySecondary
                            )
                        }
                    }
                    products.isEmpty() -> Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The empty message differs by mode: an empty recommendation list versus a
                        // search with no matches.
                        Text(
                            text = if (showRecommendations) "发布商品后，首页将为你推荐内容" else "未找到相关商品",
                            color = AppColors.textTertiary,
                            style = AppTypography.bodyTiny
                        )
                    }
                    else -> LazyVerticalGrid(
                        state = gridState,
                        columns = GridCells.Fixed(2),
                        contentPadding = PaddingValues(12.dp),
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("article_search_product_results"),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Lazy grid keys must be unique, so each product's requireId has to
                        // differ; the shared contentType lets all cards reuse one composition slot
                        // type.
                        items(
                            items = products,
                            key = { product -> product.requireId },
                            contentType = { "product_card" }
                        ) { product ->
                            ProductCard(product = product, onClick = { send(ArticleSearchEvent.ClickProduct(product)) })
                        }
                        // The footer spans every column, so in this two-column grid it always sits
                        // alone on a row below the last card, whatever the product count.
                        item(
                            key = "load_more_status",
                            span = { GridItemSpan(maxLineSpan) }
                        ) {
                            // hasResults is always true here, since the grid branch is reached
                            // only with a non-empty list; the paging flags come from the search
                            // state in either mode.
                            ProductLoadMoreFooter(
                                hasResults = products.isNotEmpty(),
                                hasMore = state.productHasMore,
                                isLoadingMore = state.productLoadingMore,
                                loadMoreError = state.productLoadMoreError,
                                onRetryLoadMore = { send(ArticleSearchEvent.RetryLoadMoreProducts) },
                                onFindMore = { send(ArticleSearchEvent.LoadMore) }
                            )
                        }
                    }
                }
            }
        }
    }
}
