/*
 * Drives the home screen. It turns HomeEvent inputs into loads of banners, brands, gold bar
 * categories and products, a paged product list by category, live metal prices and gold bar
 * delivery weight rules, and folds every result into one immutable HomeState through updateState;
 * one-off messages go out as HomeEffect. onLoad and onRefresh call loadHomeData, which runs five
 * loaders in parallel under homeLoadJob. Any loader that fails sets homeNeedsReload, so the next
 * Load, or a network recovery seen by the init collector, reloads everything. Product fetches
 * share productsRequestId and productsJob, so only the newest request for the category still
 * selected writes state.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkAvailability
import com.garderex.userapp.core.network.NetworkStatus
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.HomeCategory
import com.garderex.userapp.domain.model.GoldBarProduct
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.goldBarCardDisplayAmount
import com.garderex.userapp.domain.model.goldBarCartRestriction
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.GoldBarCartRepository
import com.garderex.userapp.domain.repository.GoldPriceRepository
import com.garderex.userapp.domain.repository.GoldQuoteRepository
import com.garderex.userapp.domain.repository.HomeRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll

/**
 * The auth, cart and quote repositories are optional. A null auth repository skips the login
 * check, a null cart repository makes adds report an error, and a null quote repository leaves
 * delivery weights unfetched and untouched.
 */
class HomeViewModel(
    private val homeRepository: HomeRepository,
    private val goldPriceRepository: GoldPriceRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val authRepository: AuthRepository? = null,
    private val goldBarCartRepository: GoldBarCartRepository? = null,
    private val networkAvailability: StateFlow<NetworkAvailability> = NetworkStatus.availability,
    private val quoteRepository: GoldQuoteRepository? = null,
) : MviViewModel<HomeState, HomeEvent, HomeEffect>(HomeState(), dispatchers) {

    /**
     * Parent of one collector per metal, so cancelling it stops all price updates at once.
     */
    private var priceJob: Job? = null
    private var bannerJob: Job? = null
    /**
     * Holds the latest product fetch. productsRequestId rises on every fetch, so a finished
     * response can tell whether a newer fetch started after it.
     */
    private var productsJob: Job? = null
    private var productsRequestId = 0L
    private var homeLoadJob: Job? = null
    /**
     * Turns true on the first onLoad and never back. It makes price observation start only once,
     * and lets the network watcher act only after the screen has loaded.
     */
    private var loaded = false
    /**
     * Set by failed banner, gold bar, delivery config, category or product loads and cleared when
     * loadHomeData starts. While it is set, onLoad reloads everything instead of only the banners.
     */
    private var homeNeedsReload = false

    /**
     * Watches connectivity for the view model's lifetime and reloads the home data at most once
     * after an offline-to-online change.
     */
    init {
        launch {
            // Seeded with the current value, so the value the StateFlow replays on collection is
            // compared against itself and never counts as a recovery.
            var previous = networkAvailability.value
            var recoveryAttempted = false
            networkAvailability.collect { current ->
                val recovered =
                    previous == NetworkAvailability.OFFLINE && current == NetworkAvailability.ONLINE
                previous = current
                // Example: OFFLINE then ONLINE after loading gives recovered true. A later
                // OFFLINE/ONLINE pair is ignored, because recoveryAttempted stays true from then
                // on.
                if (!recovered || !loaded || recoveryAttempted) return@collect
                homeLoadJob?.join()
                // A load still in flight may have finished while offline, so re-check once it is done.
                if (homeNeedsReload && networkAvailability.value == NetworkAvailability.ONLINE) {
                    // Set before onLoad so a later recovery cannot start a second reload.
                    recoveryAttempted = true
                    // Because homeNeedsReload is true here, onLoad takes the full loadHomeData
                    // path rather than the banner-only path.
                    onLoad()
                }
            }
        }
    }

    /**
     * Handlers read currentState synchronously and launch their own coroutines, so this call
     * returns without waiting for any network work.
     */
    override fun handleEvent(event: HomeEvent) {
        when (event) {
            HomeEvent.Load -> onLoad()
            HomeEvent.Refresh -> onRefresh()
            HomeEvent.LoadMore -> onLoadMore()
            is HomeEvent.SelectGoldBarCategory -> onSelectGoldBarCategory(event.categoryId)
            is HomeEvent.AddGoldBarToCart -> addGoldBarToCart(event.product)
            is HomeEvent.SelectCategory -> onSelectCategory(event.index)
            is HomeEvent.SelectSubCategory -> onSelectSubCategory(event.subCategoryId)
            HomeEvent.SelectAllSubCategories -> onSelectAllSubCategories()
        }
    }

    /**
     * Only one add may run at a time. addingGoldBarCartId marks the product in progress and blocks
     * every other add until it is cleared.
     */
    private fun addGoldBarToCart(product: GoldBarProduct) {
        if (currentState.addingGoldBarCartId != null) return
        if (product.stock <= 0) {
            sendEffect(HomeEffect.ShowError("库存不足"))
            return
        }
        // Checks config errors and weight restrictions before launching, so a blocked product
        // reports its reason at once.
        goldBarCartError(product)?.let { message ->
            sendEffect(HomeEffect.ShowError(message))
            return
        }
        // Set before launching, so a second tap sees it at once; cleared on every exit below.
        updateState { it.copy(addingGoldBarCartId = product.id) }
        launch {
            // first() takes the current session value, and a null session sends the login effect
            // instead of adding.
            if (authRepository != null && authRepository.observeSession().first() == null) {
                updateState { it.copy(addingGoldBarCartId = null) }
                sendEffect(HomeEffect.RequireLogin)
                return@launch
            }
            val repository = goldBarCartRepository
            if (repository == null) {
                updateState { it.copy(addingGoldBarCartId = null) }
                sendEffect(HomeEffect.ShowError("金条购物车暂不可用"))
                return@launch
            }
            // Checked again because the delivery config may have changed during the suspending
            // session lookup.
            goldBarCartError(product)?.let { message ->
                updateState { it.copy(addingGoldBarCartId = null) }
                sendEffect(HomeEffect.ShowError(message))
                return@launch
            }

            // Set before launching and cleared after every result branch, which the guard at
            // the top relies on.
            when (val result = repository.add(product.id, quantity = 1, deliveryType = 1)) {
                is ApiResult.Success -> {
                    // The success message also travels as ShowError, the only message effect this
                    // class sends.
                    sendEffect(HomeEffect.ShowError("已加入金条购物车"))
                }
                is ApiResult.Error -> sendEffect(HomeEffect.ShowError(result.message))
                else -> sendEffect(HomeEffect.ShowError("网络异常，请稍后重试"))
            }
            updateState { it.copy(addingGoldBarCartId = null) }
        }
    }

    /**
     * Exposes to the UI the same rules addGoldBarToCart enforces: no stock, a delivery config
     * error, or a weight restriction.
     */
    fun isGoldBarCartDisabled(product: GoldBarProduct): Boolean =
        product.stock <= 0 || goldBarCartError(product) != null

    /**
     * A config load error takes precedence. Otherwise goldBarCartRestriction gets the product's
     * metal and weight plus the loaded minimums, which are null while loading or when there is no
     * quote repository.
     */
    private fun goldBarCartError(product: GoldBarProduct): String? = currentState.goldBarDeliveryConfigError
        ?: goldBarCartRestriction(
            metalType = product.metalType,
            unitWeight = product.weightGrams,
            minimumWeights = currentState.goldBarDeliveryMinimumWeights,
        )

    /**
     * Returns the Job so loadHomeData can join it. Without a quote repository the job completes at
     * once and state is untouched.
     */
    private fun loadGoldBarDeliveryConfig() = launch {
        val repository = quoteRepository ?: return@launch
        // Drops the old limits first, so they are not kept while the request is pending.
        updateState {
            it.copy(
                goldBarDeliveryMinimumWeights = null,
                goldBarDeliveryConfigError = null,
            )
        }
        when (val result = repository.getDeliveryMinimumWeights()) {
            is ApiResult.Success -> updateState {
                it.copy(goldBarDeliveryMinimumWeights = result.data)
            }
            else -> {
                homeNeedsReload = true
                val message = "履约克重配置加载失败，请下拉刷新重试"
                updateState { it.copy(goldBarDeliveryConfigError = message) }
                sendEffect(HomeEffect.ShowError(message))
            }
        }
    }

    /**
     * There are three cases. A load that is already running is left alone. After a successful
     * load, a repeated Load only refreshes banners. Otherwise the whole set reloads, and on the
     * first call price observation also starts.
     */
    private fun onLoad() {
        if (homeLoadJob?.isActive == true) return
        if (loaded && !homeNeedsReload) {
            // Example: coming back to a fully loaded screen sends Load again with loaded true and
            // homeNeedsReload false, so only banners are fetched.
            loadBanners()
            return
        }
        if (!loaded) {
            loaded = true
            observePrices()
        }
        loadHomeData(refreshing = false)
    }

    /**
     * Ignored while any load, refresh or page fetch runs, so pull-to-refresh never overlaps them.
     */
    private fun onRefresh() {
        if (homeLoadJob?.isActive == true) return
        if (currentState.isLoading || currentState.isRefreshing || currentState.isLoadingMore) return
        // Not joined. Refreshed prices reach state through the collectors started in
        // observePrices.
        launch { goldPriceRepository.refresh() }
        loadHomeData(refreshing = true)
    }

    private fun loadHomeData(refreshing: Boolean) {
        // Cleared before starting, so only failures from this run can set it again.
        homeNeedsReload = false
        updateState {
            it.copy(
                goldBarDeliveryMinimumWeights = if (quoteRepository == null) {
                    it.goldBarDeliveryMinimumWeights
                } else {
                    null
                },
                goldBarDeliveryConfigError = null,
                isLoading = !refreshing,
                isRefreshing = refreshing,
                errorMessage = null,
            )
        }
        // Completes only after all five loaders and the nested fetches they join. The isActive
        // checks in onLoad and onRefresh, and the join in the network watcher, therefore cover the
        // whole load.
        homeLoadJob = launch {
            listOf(
                loadGoldBarDeliveryConfig(),
                loadBanners(),
                loadBrands(),
                loadGoldBars(),
                loadCategoriesThenProducts(preserveSelection = true, refreshing = refreshing),
            ).joinAll()
        }
    }

    /**
     * Requests the next page only when idle, when more pages may exist and when a page is already
     * shown. Pages start at 1, so productPage 2 requests page 3.
     */
    private fun onLoadMore() {
        val state = currentState
        if (state.isLoading || state.isRefreshing || state.isLoadingMore || !state.hasMoreProducts) return
        if (state.products.isEmpty()) return
        val categoryId = selectedProductCategoryId(state) ?: return
        fetchProducts(categoryId, state.productPage + 1, reset = false)
    }

    /**
     * Cancels any earlier collectors first, so a second call cannot leave duplicate price streams
     * running.
     */
    private fun observePrices() {
        priceJob?.cancel()
        priceJob = launch {
            MetalType.entries.forEach { metal ->
                launch {
                    goldPriceRepository.observePrice(metal).collect { quote ->
                        val yuan = quote?.buyPrice?.formatYuan() ?: return@collect
                        updateState {
                            when (metal) {
                                MetalType.GOLD -> it.copy(goldPriceYuan = yuan)
                                MetalType.SILVER -> it.copy(silverPriceYuan = yuan)
                                MetalType.PLATINUM -> it.copy(platinumPriceYuan = yuan)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a banner request still in flight instead of starting another, so repeated calls
     * share one request and one Job to join.
     */
    private fun loadBanners(): Job {
        bannerJob?.takeIf { it.isActive }?.let { return it }
        return launch {
            when (val result = homeRepository.getBanners()) {
                is ApiResult.Success -> updateState { state ->
                    state.copy(banners = result.data)
                }
                else -> homeNeedsReload = true
            }
        }.also { bannerJob = it }
    }

    /**
     * Failures here are ignored and do not set homeNeedsReload.
     */
    private fun loadBrands() = launch {
        val result = homeRepository.getHomeBrands()
        if (result is ApiResult.Success) {
            updateState { it.copy(brands = result.data) }
        }
    }

    /**
     * Selects the first gold bar category and joins its product fetch, so the enclosing job covers
     * it. An empty category list clears the products.
     */
    private fun loadGoldBars() = launch {
        when (val result = homeRepository.getGoldBarCategories()) {
            is ApiResult.Success -> {
                val categories = result.data
                val firstId = categories.firstOrNull()?.id
                updateState {
                    it.copy(
                        goldBarCategories = categories,
                        goldBarActiveCategoryId = firstId,
                    )
                }
                if (firstId == null) {
                    updateState { it.copy(goldBarProducts = emptyList()) }
                } else {
                    fetchGoldBarProducts(firstId).join()
                }
            }
            else -> homeNeedsReload = true
        }
    }

    /**
     * Keeps at most HOME_GOLD_BAR_LIMIT products. A failed fetch empties the list and flags a
     * reload.
     */
    private fun fetchGoldBarProducts(categoryId: Long) = launch {
        val result = homeRepository.getGoldBarProducts(categoryId)
        if (categoryId != currentState.goldBarActiveCategoryId) return@launch
        when (result) {
            is ApiResult.Success -> updateState {
                it.copy(goldBarProducts = result.data.take(HOME_GOLD_BAR_LIMIT))
            }
            else -> {
                homeNeedsReload = true
                updateState { it.copy(goldBarProducts = emptyList()) }
            }
        }
    }

    /**
     * With preserveSelection, the current category or subcategory is kept if it still exists in
     * the new list; otherwise the first top-level category is chosen.
     */
    private fun loadCategoriesThenProducts(
        preserveSelection: Boolean = false,
        refreshing: Boolean = false,
    ) = launch {
        when (val result = homeRepository.getCategoryRange()) {
            is ApiResult.Success -> {
                val categories = result.data
                val selection = resolveCategorySelection(
                    categories = categories,
                    preserveSelection = preserveSelection,
                )
                updateState {
                    it.copy(
                        categories = categories,
                        activeCategoryIndex = selection.categoryIndex,
                        subCategories = categories.getOrNull(selection.categoryIndex)?.children
                            .orEmpty(),
                        activeSubCategoryId = selection.subCategoryId,
                    )
                }
                val productCategoryId = selection.productCategoryId
                // Only an empty category list yields null. Loading flags are cleared here because
                // no product fetch will clear them.
                if (productCategoryId == null) {
                    updateState {
                        it.copy(
                            products = emptyList(),
                            productPage = 0,
                            hasMoreProducts = false,
                            isLoading = false,
                            isRefreshing = false,
                        )
                    }
                } else {
                    // Joined, so homeLoadJob stays active until the first page settles.
                    fetchProducts(
                        categoryId = productCategoryId,
                        page = 1,
                        reset = true,
                        refreshing = refreshing,
                    ).join()
                }
            }
            is ApiResult.Error -> finishCategoryLoadError(result.message)
            else -> finishCategoryLoadError("网络异常，请稍后重试")
        }
    }

    /**
     * Re-selecting the active tab is ignored. Otherwise the list is emptied at once, so old
     * products never appear under the new tab.
     */
    private fun onSelectGoldBarCategory(categoryId: Long) {
        if (categoryId == currentState.goldBarActiveCategoryId) return
        updateState {
            it.copy(
                goldBarActiveCategoryId = categoryId,
                goldBarProducts = emptyList(),
            )
        }
        fetchGoldBarProducts(categoryId)
    }

    /**
     * Out-of-range indexes are ignored. Tapping the current category does nothing only when no
     * subcategory is selected; with one selected, it returns to the whole category.
     */
    private fun onSelectCategory(index: Int) {
        val categories = currentState.categories
        if (index !in categories.indices) return
        if (index == currentState.activeCategoryIndex && currentState.activeSubCategoryId == null) {
            return
        }
        val category = categories[index]
        updateState {
            it.copy(
                activeCategoryIndex = index,
                subCategories = category.children,
                activeSubCategoryId = null,
                products = emptyList(),
                productPage = 0,
                hasMoreProducts = true,
            )
        }
        fetchProducts(categoryId = category.id, page = 1, reset = true)
    }

    private fun onSelectAllSubCategories() {
        val category = currentState.categories.getOrNull(currentState.activeCategoryIndex) ?: return
        if (currentState.activeSubCategoryId == null) return
        updateState {
            it.copy(
                activeSubCategoryId = null,
                products = emptyList(),
                productPage = 0,
                hasMoreProducts = true,
            )
        }
        fetchProducts(categoryId = category.id, page = 1, reset = true)
    }

    /**
     * The subcategory id is the product category itself, matching selectedProductCategoryId, which
     * prefers a subcategory.
     */
    private fun onSelectSubCategory(subCategoryId: Long) {
        if (subCategoryId == currentState.activeSubCategoryId) return
        updateState {
            it.copy(
                activeSubCategoryId = subCategoryId,
                products = emptyList(),
                productPage = 0,
                hasMoreProducts = true,
            )
        }
        fetchProducts(categoryId = subCategoryId, page = 1, reset = true)
    }

    /**
     * Each fetch supersedes the previous one: the counter rises, the older job is cancelled, and a
     * result is applied only if its id is still the latest and its category is still selected.
     */
    private fun fetchProducts(
        categoryId: Long,
        page: Int,
        reset: Boolean,
        refreshing: Boolean = false,
    ): Job {
        // Example: fetch A gets id 5, then a tab change starts fetch B with id 6. If A still
        // returns, 5 differs from 6 and A's result is dropped.
        val requestId = ++productsRequestId
        productsJob?.cancel()
        updateState {
            // Refreshing wins over reset, so the first page of a pull-to-refresh shows the refresh
            // indicator rather than the full loading state.
            when {
                refreshing -> it.copy(isRefreshing = true, isLoadingMore = false, errorMessage = null)
                reset -> it.copy(isLoading = true, isLoadingMore = false, errorMessage = null)
                else -> it.copy(isLoadingMore = true, errorMessage = null)
            }
        }

        return launch {
            when (val result = homeRepository.getProductsByCategory(categoryId, page = page, limit = PRODUCT_PAGE_SIZE)) {
                is ApiResult.Success -> {
                    if (requestId != productsRequestId) return@launch
                    if (selectedProductCategoryId(currentState) != categoryId) return@launch
                    updateState {
                        // A reset replaces the list. Appending drops repeated ids and keeps the
                        // first copy, in case items shifted between pages.
                        val nextProducts = if (reset) {
                            result.data
                        } else {
                            (it.products + result.data).distinctBy { product -> product.id }
                        }
                        // With a page size of 10, a full page of 10 keeps paging open and a page
                        // of 7 closes it.
                        it.copy(
                            products = nextProducts,
                            productPage = page,
                            hasMoreProducts = result.data.size >= PRODUCT_PAGE_SIZE,
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            errorMessage = null,
                        )
                    }
                }
                is ApiResult.Error -> {
                    if (requestId != productsRequestId) return@launch
                    if (selectedProductCategoryId(currentState) != categoryId) return@launch
                    finishProductLoadError(result.message)
                    // The message is shown as a one-off effect and, when no products remain, also
                    // as screen state.
                    sendEffect(HomeEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    if (requestId != productsRequestId) return@launch
                    if (selectedProductCategoryId(currentState) != categoryId) return@launch
                    finishProductLoadError("网络异常，请稍后重试")
                    sendEffect(HomeEffect.ShowError("网络异常，请稍后重试"))
                }
                else -> {
                    // Any other result kind ends the load with a generic message and no effect.
                    if (requestId != productsRequestId) return@launch
                    if (selectedProductCategoryId(currentState) != categoryId) return@launch
                    finishProductLoadError("加载失败")
                }
            }
        }.also { productsJob = it }
    }

    /**
     * Clears every loading flag, whatever kind of fetch failed, and keeps the products already
     * shown.
     */
    private fun finishProductLoadError(message: String) {
        homeNeedsReload = true
        updateState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                // Only show a blocking error when there are no products left to display.
                errorMessage = if (it.products.isEmpty()) message else null,
            )
        }
    }

    private fun finishCategoryLoadError(message: String) {
        // Unlike product errors, errorMessage is always set here.
        homeNeedsReload = true
        updateState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                errorMessage = message,
            )
        }
        sendEffect(HomeEffect.ShowError(message))
    }

    /**
     * Prefers the chosen subcategory, else the active top-level category. It is null when the
     * index is out of range, as with an empty list.
     */
    private fun selectedProductCategoryId(state: HomeState): Long? {
        if (state.activeSubCategoryId != null) return state.activeSubCategoryId
        return state.categories.getOrNull(state.activeCategoryIndex)?.id
    }

    /**
     * The top-level tab index, the chosen subcategory if any, and the id used to fetch products.
     */
    private data class CategorySelection(
        val categoryIndex: Int,
        val subCategoryId: Long?,
        val productCategoryId: Long?,
    )

    private fun resolveCategorySelection(
        categories: List<HomeCategory>,
        preserveSelection: Boolean,
    ): CategorySelection {
        if (categories.isEmpty()) {
            // A null product id makes the caller clear products instead of fetching.
            return CategorySelection(
                categoryIndex = 0,
                subCategoryId = null,
                productCategoryId = null,
            )
        }
        if (preserveSelection) {
            // Read before the new categories are stored, so it reflects what was shown before the
            // reload.
            val selectedCategoryId = selectedProductCategoryId(currentState)
            categories.forEachIndexed { index, category ->
                when {
                    // Categories are scanned in order, top-level id first and then children.
                    // Example: subcategory 42 found under the third category gives index 2 with
                    // subcategory 42.
                    selectedCategoryId == category.id -> return CategorySelection(
                        categoryIndex = index,
                        subCategoryId = null,
                        productCategoryId = category.id,
                    )
                    selectedCategoryId != null -> {
                        val child = category.children.firstOrNull { it.id == selectedCategoryId }
                        if (child != null) {
                            return CategorySelection(
                                categoryIndex = index,
                                subCategoryId = child.id,
                                productCategoryId = child.id,
                            )
                        }
                    }
                }
            }
        }
        /**
         * Fallback when preservation is off or nothing matched: the first category with no
         * subcategory.
         */
        return CategorySelection(
            categoryIndex = 0,
            subCategoryId = null,
            productCategoryId = categories.first().id,
        )
    }

    /**
     * Returns "0.00" when the matching metal price does not parse as a number or is not positive.
     * Otherwise it formats the amount goldBarCardDisplayAmount computes from that price and the
     * weight.
     */
    fun goldBarEstimateYuan(p: GoldBarProduct): String {
        // Metal type codes: 2 = platinum, 3 = silver, anything else = gold.
        val metal = when (p.metalType) {
            2 -> MetalType.PLATINUM
            3 -> MetalType.SILVER
            else -> MetalType.GOLD
        }
        val state = currentState
        // Reads the formatted strings stored by observePrices, so the estimate follows the last
        // price shown.
        val priceYuan = when (metal) {
            MetalType.GOLD -> state.goldPriceYuan
            MetalType.PLATINUM -> state.platinumPriceYuan
            MetalType.SILVER -> state.silverPriceYuan
        }
        val price = priceYuan.toDoubleOrNull() ?: return "0.00"
        if (price <= 0.0) return "0.00"
        return goldBarCardDisplayAmount(price, p.weightGrams).formatYuan()
    }

    /**
     * Stops the price collectors and the current product fetch when the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        priceJob?.cancel()
        productsJob?.cancel()
    }

    private companion object {
        /**
         * Sent with every product request and compared with the returned count to decide whether
         * another page exists.
         */
        const val PRODUCT_PAGE_SIZE = 10
        /**
         * Largest number of gold bar products kept for the active gold bar category.
         */
        const val HOME_GOLD_BAR_LIMIT = 20
    }
}
