/*
 * Drives a product list screen in MVI style: UI events enter through handleEvent, which replaces
 * the immutable ProductListState with updated copies and sends one-off effects for errors and
 * navigation. It keeps a small discovery strip plus one paged list, which shows either a category
 * or the results of a submitted search, and it filters and sorts that list locally by price,
 * material and weight. A page-one request comes from submitSearch or loadFirstPage, and loadMore
 * then appends later pages. Every paged response must pass isCurrentResult, which compares a
 * revision counter and the query and category, before it is applied. sourceProducts holds every
 * unfiltered item loaded so far, and state.products is derived from it through filterProducts.
 */
package com.garderex.userapp.feature.product

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.repository.ProductRepository
import com.garderex.userapp.domain.usecase.GetProductDetailUseCase
import com.garderex.userapp.domain.usecase.SearchProductsUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlin.math.roundToLong

/**
 * Starts from a default ProductListState, and by default runs on DefaultDispatcherProvider; tests
 * can pass other dispatchers.
 */
class ProductListViewModel(
    private val searchProductsUseCase: SearchProductsUseCase,
    private val getProductDetailUseCase: GetProductDetailUseCase,
    private val productRepository: ProductRepository,
    private val searchHistoryStore: ProductSearchHistoryStore,
    dispatchers: com.garderex.userapp.core.util.DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<ProductListState, ProductListEvent, ProductListEffect>(
    ProductListState(),
    dispatchers
) {

    companion object {
        /**
         * Fallback message used by messageOf for blank server messages, unknown network errors and
         * any other failed result.
         */
        const val GENERIC_ERROR = "加载失败，请稍后重试"
        /**
         * Used both as the requested page size for the discovery strip and as a cap on how many
         * returned items are kept.
         */
        private const val DISCOVERY_PRODUCT_COUNT = 4
    }

    /**
     * The most recent paged request, so that a new page-one load can cancel it.
     */
    private var resultJob: Job? = null

    // Bumped for every new first-page request so that stale responses are ignored.
    private var resultRevision: Long = 0L

    /**
     * The trimmed query that was actually submitted; state.query follows the text box as the user
     * types. While searching, paging and staleness checks use this value, so edits to the box do
     * not change which results are paged.
     */
    private var activeSearchQuery: String? = null

    /**
     * Last page applied to the list; loadMore asks for currentPage + 1, and each page-one request
     * resets it to 1.
     */
    private var currentPage = 1
    /**
     * Unfiltered items from every page loaded so far, which lets filters be applied and removed
     * without another request.
     */
    private var sourceProducts: List<Product> = emptyList()

    override fun handleEvent(event: ProductListEvent) {
        when (event) {
            ProductListEvent.ScreenEntered -> onScreenEntered()
            is ProductListEvent.QueryChanged ->
                updateState { copy(query = event.query) }
            // Submitting does not take a query argument; it reads the query from currentState.
            ProductListEvent.SubmitSearch -> submitSearch()
            ProductListEvent.ClearSearch -> clearSearch()
            ProductListEvent.ClearHistory -> {
                searchHistoryStore.clear()
                updateState { copy(searchHistory = emptyList()) }
            }
            ProductListEvent.RetryDiscoveryProducts -> loadDiscoveryProducts(force = true)
            is ProductListEvent.SelectKeyword -> {
                // submitSearch reads the query from currentState, so the keyword has to be written
                // into the state before it runs.
                updateState { copy(query = event.keyword) }
                submitSearch()
            }
            is ProductListEvent.SelectCategory -> selectCategory(event.categoryId)
            ProductListEvent.LoadMore -> loadMore()
            // Refresh only acts while in search mode, and in category mode it does nothing. Retry
            // always reloads without the pull-to-refresh indicator.
            ProductListEvent.Refresh -> if (currentState.isSearching) loadFirstPage(true)
            ProductListEvent.Retry -> loadFirstPage(false)
            is ProductListEvent.OnProductClick ->
                sendEffect(ProductListEffect.NavigateToDetail(event.productId))
            ProductListEvent.OpenFilter ->
                updateState { copy(isFilterOpen = true) }
            ProductListEvent.CloseFilter ->
                updateState { copy(isFilterOpen = false) }
            // Products can be restored straight from sourceProducts because, with no bounds, no
            // material, no weight range and the comprehensive sort, filterProducts returns the
            // source list unchanged.
            ProductListEvent.ResetFilter -> updateState {
                copy(
                    sort = ProductSort.COMPREHENSIVE,
                    minPriceYuan = "",
                    maxPriceYuan = "",
                    material = null,
                    weightRange = null,
                    products = sourceProducts
                )
            }
            is ProductListEvent.ApplyFilter -> applyFilter(event)
        }
    }

    private fun onScreenEntered() {
        updateState { copy(searchHistory = searchHistoryStore.load()) }
        loadDiscoveryProducts()
        loadCategories()
    }

    private fun loadDiscoveryProducts(force: Boolean = false) {
        val state = currentState
        // Without force, a second request is skipped while one is already in flight or after items
        // have loaded. Retry passes force = true to reload after an error.
        if (!force &&
            (state.isDiscoveryProductsLoading || state.discoveryProducts.isNotEmpty())
        ) {
            return
        }
        updateState { copy(isDiscoveryProductsLoading = true, discoveryError = null) }
        launch {
            when (
                val result = productRepository.getProducts(
                    categoryId = null,
                    page = 1,
                    pageSize = DISCOVERY_PRODUCT_COUNT
                )
            ) {
                is ApiResult.Success -> updateState {
                    // Only the first DISCOVERY_PRODUCT_COUNT items are kept, even if the server
                    // returns more than the requested page size.
                    copy(
                        discoveryProducts = result.data.items.take(DISCOVERY_PRODUCT_COUNT),
                        isDiscoveryProductsLoading = false,
                        discoveryError = null
                    )
                }

                else -> updateState {
                    copy(
                        discoveryError = messageOf(result),
                        isDiscoveryProductsLoading = false
                    )
                }
            }
        }
    }

    private fun loadCategories() {
        launch {
            val result = productRepository.getCategories()
            if (result is ApiResult.Success) {
                updateState { copy(categories = result.data) }
            }
        }
    }

    private fun selectCategory(categoryId: Long?) {
        // Picking the category already selected does nothing, unless a search is showing. In that
        // case the same category is reloaded and the search is left; for example, with category 3
        // selected while searching, selecting 3 again shows the category list.
        if (categoryId == currentState.selectedCategoryId && !currentState.isSearching) return

        // Leaving search mode here means isCurrentResult will expect the empty query that
        // state.query is set to.
        activeSearchQuery = null
        updateState { copy(selectedCategoryId = categoryId, query = "", isSearching = false) }
        loadFirstPage(refresh = false)
    }

    private fun submitSearch() {
        val query = currentState.query.trim()
        // The query is trimmed first, so input made only of spaces becomes empty and gives an
        // error effect instead of a request.
        if (query.isBlank()) {
            sendEffect(ProductListEffect.ShowError("请输入要搜索的商品"))
            return
        }

        // The category is captured now so that the request and the later staleness check use the
        // same value.
        val categoryId = currentState.selectedCategoryId
        // The store returns the updated history list, which is put directly into the state.
        val updatedHistory = searchHistoryStore.add(query)
        activeSearchQuery = query
        // Old results are cleared at once so the previous list never shows under the new query
        // while the search loads.
        sourceProducts = emptyList()
        updateState {
            copy(
                isSearching = true,
                query = query,
                searchHistory = updatedHistory,
                products = emptyList(),
                isRefreshing = false,
                isLoadingMore = false,
                loadMoreError = null
            )
        }

        resultJob?.cancel()
        // Bumping the revision makes any response still in flight from an earlier request fail
        // isCurrentResult, even if its cancellation arrives too late.
        val revision = ++resultRevision
        currentPage = 1
        updateState { copy(isLoading = true, showEmpty = false, errorMessage = null) }
        resultJob = launch {
            val result = withContext(dispatchers.io) { searchProductsUseCase(
                SearchProductsUseCase.Params(
                    query = query,
                    page = 1,
                    categoryId = categoryId
                )
            ) }
            // The response is dropped if the revision, the submitted query or the category changed
            // while the request ran.
            if (isCurrentResult(revision, query, categoryId)) {
                applyFirstPage(result, isSearchResult = true)
            }
        }
    }

    private fun clearSearch() {
        resultJob?.cancel()
        // Bumping the revision invalidates in-flight responses even if the cancelled job has
        // already received its result.
        resultRevision += 1
        activeSearchQuery = null
        sourceProducts = emptyList()
        updateState {
            copy(
                query = "",
                products = emptyList(),
                isSearching = false,
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                showEmpty = false,
                errorMessage = null,
                loadMoreError = null
            )
        }
        loadFirstPage(refresh = false)
    }

    private fun loadFirstPage(refresh: Boolean) {
        val state = currentState
        // In search mode the submitted query is used, falling back to the trimmed text box if none
        // is recorded; in category mode the query is empty, since category requests do not use
        // the text box.
        val query = if (state.isSearching) activeSearchQuery
            ?: state.query.trim() else ""
        val categoryId = state.selectedCategoryId
        // The refresh indicator is only used when there is a list to refresh. For example, refresh
        // = true with no products shows the full loading state instead.
        val isRefresh = refresh && state.products.isNotEmpty()
        resultJob?.cancel()
        val revision = ++resultRevision
        currentPage = 1
        updateState {
            copy(
                isLoading = !isRefresh,
                isRefreshing = isRefresh,
                isLoadingMore = false,
                showEmpty = false,
                errorMessage = null,
                loadMoreError = null
            )
        }
        resultJob = launch {
            // This branches on the captured state snapshot, so the request type matches the mode
            // at the moment the load started.
            val result = withContext(dispatchers.io) { if (state.isSearching) {
                searchProductsUseCase(
                    SearchProductsUseCase.Params(
                        query = query,
                        page = 1,
                        categoryId = categoryId
                    )
                )
            } else {
                // No pageSize is passed here, so the repository's default page size applies.
                productRepository.getProducts(
                    categoryId = categoryId,
                    page = 1
                )
            } }
            if (isCurrentResult(revision, query, categoryId)) {
                applyFirstPage(result, isSearchResult = state.isSearching)
            }
        }
    }

    private fun loadMore() {
        val state = currentState
        // Paging is blocked while any load is running or when the last page said there is no more.
        if (state.isLoading || state.isRefreshing || state.isLoadingMore ||
            !state.hasMore
        ) return
        val page = currentPage + 1
        // The revision is read but not bumped. A page-one load started later bumps it, which makes
        // this page's response stale.
        val revision = resultRevision
        val query = if (state.isSearching) activeSearchQuery
            ?: state.query.trim() else ""
        val categoryId = state.selectedCategoryId
        updateState { copy(isLoadingMore = true, loadMoreError = null) }
        // Storing the job here lets a later page-one load cancel this append.
        resultJob = launch {
            val result = withContext(dispatchers.io) { if (state.isSearching) {
                searchProductsUseCase(
                    SearchProductsUseCase.Params(
                        query = query,
                        page = page,
                        categoryId = categoryId
                    )
                )
            } else {
                productRepository.getProducts(
                    categoryId = categoryId,
                    page = page
                )
            } }
            if (isCurrentResult(revision, query, categoryId)) {
                applyNextPage(result, page)
            }
        }
    }

    /**
     * Replaces the loaded items and takes the page number from the server's response. The
     * empty-results flag is only raised for searches, so an empty category shows no empty-search
     * view.
     */
    internal fun applyFirstPage(
        result: ApiResult<PageResult<Product>>,
        isSearchResult: Boolean
    ) {
        when (result) {
            is ApiResult.Success -> {
                currentPage = result.data.page
                sourceProducts = result.data.items
                updateState {
                    copy(
                        products = filterProducts(sourceProducts, this),
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        hasMore = result.data.hasMore,
                        showEmpty = isSearchResult && result.data.items.isEmpty(),
                        errorMessage = null,
                        loadMoreError = null
                    )
                }
            }

            else -> failFirstPage(messageOf(result))
        }
    }

    /**
     * Appends a page and drops items whose id is already loaded. For example, loaded ids [1, 2, 3]
     * and a page with [3, 4] add only 4. currentPage moves to the requested page even when every
     * item was a duplicate.
     */
    internal fun applyNextPage(
        result: ApiResult<PageResult<Product>>,
        requestedPage: Int
    ) {
        when (result) {
            is ApiResult.Success -> {
                currentPage = requestedPage
                val existingIds = sourceProducts.map { it.id }.toHashSet()
                val nextProducts = result.data.items
                    .filterNot { it.id in existingIds }
                sourceProducts = sourceProducts + nextProducts
                updateState {
                    copy(
                        products = filterProducts(sourceProducts, this),
                        isLoadingMore = false,
                        hasMore = result.data.hasMore,
                        errorMessage = null,
                        loadMoreError = null
                    )
                }
            }

            else -> {
                // A failed append keeps the items already loaded and records the error separately
                // from errorMessage, so the list stays visible.
                val message = messageOf(result)
                updateState { copy(isLoadingMore = false, loadMoreError = message) }
                sendEffect(ProductListEffect.ShowError(message))
            }
        }
    }

    /**
     * The list and sourceProducts are left untouched, so a failed refresh keeps showing the
     * earlier items along with the error.
     */
    private fun failFirstPage(message: String) {
        updateState {
            copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                errorMessage = message
            )
        }
        sendEffect(ProductListEffect.ShowError(message))
    }

    internal fun isCurrentResult(
        revision: Long,
        query: String?,
        categoryId: Long?
    ): Boolean {
        val state = currentState
        // The expected query mirrors how loadFirstPage and loadMore pick their query, so a request
        // started in the same mode and with the same text matches.
        val expectedQuery = if (state.isSearching) {
            activeSearchQuery
        } else {
            ""
        }
        // All three must hold. For example, a search for "ring" followed by clearSearch fails
        // twice: the revision changed, and the expected query is now empty.
        return revision == resultRevision &&
            query == expectedQuery &&
            categoryId == state.selectedCategoryId
    }

    private fun applyFilter(event: ProductListEvent.ApplyFilter) {
        // Text that does not parse, including an empty field, counts as no bound.
        val minPrice = event.minPriceYuan.toDoubleOrNull()
        val maxPrice = event.maxPriceYuan.toDoubleOrNull()
        // With min 500 and max 200 the error is shown and nothing changes; the filter sheet also
        // stays open.
        if (minPrice != null && maxPrice != null && minPrice > maxPrice) {
            sendEffect(ProductListEffect.ShowError("最低价不能高于最高价"))
            return
        }

        updateState {
            val updated = copy(
                isFilterOpen = false,
                sort = event.sort,
                minPriceYuan = event.minPriceYuan,
                maxPriceYuan = event.maxPriceYuan,
                material = event.material,
                weightRange = event.weightRange
            )
            // The filters must run against the updated copy, because this still refers to the
            // state before the new criteria.
            updated.copy(products = filterProducts(sourceProducts, updated))
        }
    }

    private fun filterProducts(source: List<Product>, state: ProductListState): List<Product> {
        // Prices are entered in yuan and compared in fen.
        val minPriceFen = state.minPriceYuan.toDoubleOrNull()
            ?.let { (it * 100).roundToLong() }
        // Conversion to a Long rounds to the nearest fen; for example, "12.5" yuan becomes 1250 fen.
        val maxPriceFen = state.maxPriceYuan.toDoubleOrNull()
            ?.let { (it * 100).roundToLong() }
        // Both price bounds are inclusive, and every criterion left unset matches all products.
        val filtered = source.filter { product ->
            when {
                minPriceFen != null -> product.priceFen >= minPriceFen
                else -> true
            } &&
                when {
                    maxPriceFen != null -> product.priceFen <= maxPriceFen
                    else -> true
                } &&
                matchesMaterial(product, state.material) &&
                matchesWeight(product.weightGrams, state.weightRange)
        }
        // The comprehensive sort keeps the order the server returned. The other sorts are stable,
        // so ties keep that order too.
        return when (state.sort) {
            ProductSort.COMPREHENSIVE -> filtered
            ProductSort.SALES -> filtered.sortedByDescending { it.sales }
            ProductSort.PRICE_ASC -> filtered.sortedBy { it.priceFen }
            ProductSort.PRICE_DESC -> filtered.sortedByDescending {
                it.priceFen
            }
        }
    }

    /**
     * GOLD_999 and GOLD_9999 share the same metalType and differ only by whether the product name
     * contains "9999".
     */
    private fun matchesMaterial(
        product: Product,
        material: ProductMaterial?
    ): Boolean = when (material) {
        null -> true
        ProductMaterial.GOLD_999 ->
            product.metalType == 1 && !product.name.contains("9999")
        ProductMaterial.GOLD_9999 ->
            product.metalType == 1 && product.name.contains("9999")
        ProductMaterial.PLATINUM -> product.metalType == 2
        ProductMaterial.SILVER -> product.metalType == 3
    }

    /**
     * Each range excludes its lower bound and includes its upper bound: exactly 10.0 g falls in
     * UP_TO_10, and exactly 50.0 g falls in FROM_10_TO_50. Negative weights match no range.
     */
    private fun matchesWeight(
        weightGrams: Double,
        range: ProductWeightRange?
    ): Boolean = when (range) {
        null -> true
        ProductWeightRange.UP_TO_10 -> weightGrams in 0.0..10.0
        ProductWeightRange.FROM_10_TO_50 ->
            weightGrams > 10.0 && weightGrams <= 50.0
        ProductWeightRange.FROM_50_TO_100 ->
            weightGrams > 50.0 && weightGrams <= 100.0
        ProductWeightRange.ABOVE_100 -> weightGrams > 100.0
    }

    /**
     * A server error keeps its own message unless it is blank. Network errors get a fixed message
     * for each type, and any other result falls back to GENERIC_ERROR.
     */
    private fun messageOf(result: ApiResult<*>): String {
        return when (result) {
            is ApiResult.Error -> result.message.ifBlank { GENERIC_ERROR }
            is ApiResult.NetworkError -> when (result.type) {
                com.garderex.userapp.core.network.NetworkErrorType.SERVER_ERROR -> {
                    "服务器繁忙，请稍后重试"
                }

                com.garderex.userapp.core.network.NetworkErrorType.NO_CONNECTION -> {
                    "网络连接不可用，请检查网络后重试"
                }

                com.garderex.userapp.core.network.NetworkErrorType.TIMEOUT -> {
                    "网络超时，请稍后重试"
                }

                com.garderex.userapp.core.network.NetworkErrorType.UNKNOWN -> GENERIC_ERROR
            }

            else -> GENERIC_ERROR
        }
    }
}
