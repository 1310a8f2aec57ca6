/*
 * Drives the BeiMall (贝币商城) pages: the home list of categories and products with paging per
 * category, sign-in, the rules sheet, the bei-mall order list filtered by status, and the direct
 * exchange of coupon products. Balance and the profile flag come from the user profile.
 * Navigation goes out as BeiMallEffect; the detail page reads repository and orderRepository.
 */
package com.garderex.userapp.feature.beimall

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.repository.BeiMallRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.feature.membership.membershipProfileCompleted

import kotlinx.coroutines.Job

/**
 * 贝币商城 ViewModel：商品分类分页、签到、规则、贝币订单与直兑商品兑换。
 */
class BeiMallViewModel(
    internal val repository: BeiMallRepository,
    val orderRepository: OrderRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository? = null,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<BeiMallState, BeiMallEvent, BeiMallEffect>(BeiMallState(), dispatchers) {

    /**
     * productJob holds the running home or product-page request. loadHome and selectCategory
     * cancel it before starting a new one, so an older response cannot land after a newer request.
     */
    private var productJob: Job? = null
    /**
     * orderJob holds the running order request. Initial and refresh loads cancel it, but an append
     * does not.
     */
    private var orderJob: Job? = null

    override fun handleEvent(event: BeiMallEvent) {
        when (event) {
            // Load fetches only when there are no categories and no load is running, so a second
            // Load after a successful load does nothing. Refresh always fetches again.
            BeiMallEvent.Load -> if (currentState.categories.isEmpty() && !currentState.loading) loadHome(refreshing = false)
            BeiMallEvent.Refresh -> loadHome(refreshing = true)
            is BeiMallEvent.SelectCategory -> selectCategory(event.categoryId)
            BeiMallEvent.LoadMore -> loadMore()
            is BeiMallEvent.OpenProduct -> openProduct(event.productId)
            BeiMallEvent.LoadOrders -> loadOrders(OrderLoad.INITIAL)
            BeiMallEvent.RefreshOrders -> loadOrders(OrderLoad.REFRESH)
            BeiMallEvent.LoadMoreOrders -> loadOrders(OrderLoad.APPEND)
            is BeiMallEvent.SelectOrderStatus -> {
                // Picking the status already shown, with orders on screen, is a no-op. Picking it
                // while the list is empty loads again.
                if (event.status == currentState.orderStatus && currentState.orders.isNotEmpty()) return
                // The list and paging are reset before the request starts, so the old status's
                // orders disappear at once.
                updateState { it.copy(orderStatus = event.status, orders = emptyList(), orderPage = 1, orderHasMore = false) }
                loadOrders(OrderLoad.INITIAL)
            }
            BeiMallEvent.SignIn -> signIn()
            BeiMallEvent.OpenOrders -> sendEffect(BeiMallEffect.NavigateOrders)
            BeiMallEvent.OpenDeductionRecords -> sendEffect(BeiMallEffect.NavigateDeductionRecords)
            BeiMallEvent.OpenRules -> openRules()
            BeiMallEvent.CloseRules -> updateState { it.copy(showRules = false) }
            // Dismissing is ignored while an exchange runs, so the product stays pending until the
            // exchange finishes.
            BeiMallEvent.DismissExchange -> if (!currentState.exchanging) updateState { it.copy(pendingExchangeProduct = null) }
            BeiMallEvent.ConfirmExchange -> confirmExchange()
        }
    }

    /**
     * Loads the home categories and the first product page, then the products of the selected (or
     * first) category, the sign-in info and the balance.
     */
    private fun loadHome(refreshing: Boolean) {
        // Cancelling first also stops a product page that an earlier category selection or
        // load-more started.
        productJob?.cancel()
        // A refresh sets refreshing instead of loading, so a list already on screen stays visible
        // during the refresh.
        updateState { it.copy(loading = !refreshing, refreshing = refreshing, loadingMore = false, error = null, loadMoreError = null) }
        productJob = launch {
            // The home call is always for page 1. It provides the categories, and its products are
            // used only when there is no category.
            when (val result = repository.getHome(1, PAGE_SIZE)) {
                is ApiResult.Success -> {
                    val categories = result.data.categories
                    // The previous category is kept if it is still present. Otherwise the first
                    // category is used, and an empty category list gives null.
                    val selected = currentState.selectedCategoryId?.takeIf { id -> categories.any { it.id == id } }
                        ?: categories.firstOrNull()?.id
                    updateState {
                        it.copy(
                            categories = categories,
                            selectedCategoryId = selected,
                            products = if (selected == null) result.data.products else it.products,
                            page = 1,
                            hasMore = false,
                        )
                    }
                    if (selected != null) {
                        // fetchProducts runs inside productJob, so cancelling that job stops the
                        // category fetch as well.
                        fetchProducts(selected, 1)
                    } else {
                        updateState { it.copy(loading = false, refreshing = false) }
                    }
                }
                else -> updateState { it.copy(loading = false, refreshing = false, error = messageOf(result)) }
            }
        }
        // Sign-in info and the profile each run in their own coroutine outside productJob, so a
        // later product cancel does not stop them.
        loadSignInfo()
        refreshUserProfile()
    }

    private fun selectCategory(categoryId: Long) {
        // Re-selecting the current category while products are shown is ignored.
        if (categoryId == currentState.selectedCategoryId && currentState.products.isNotEmpty()) return
        productJob?.cancel()
        updateState {
            it.copy(selectedCategoryId = categoryId, products = emptyList(), page = 1, hasMore = false, loading = true, error = null, loadMoreError = null)
        }
        productJob = launch { fetchProducts(categoryId, 1) }
    }

    private fun loadMore() {
        val state = currentState
        val categoryId = state.selectedCategoryId ?: return
        // This guard means no first-page load or refresh is in flight, so productJob is replaced
        // without being cancelled.
        if (!state.hasMore || state.loading || state.refreshing || state.loadingMore) return
        updateState { it.copy(loadingMore = true, loadMoreError = null) }
        // The next page comes from the state captured at entry. For example, page 2 on screen
        // fetches page 3.
        productJob = launch { fetchProducts(categoryId, state.page + 1) }
    }

    /**
     * Page 1 replaces the list, later pages append; a response for a category that is no longer
     * selected is dropped.
     */
    private suspend fun fetchProducts(categoryId: Long, page: Int) {
        val result = repository.getProductsByCategory(categoryId, page, PAGE_SIZE)
        // This check runs after the request returns. If the user switched category meanwhile, the
        // response is dropped, and the loading flags are left for the newer request to clear.
        if (currentState.selectedCategoryId != categoryId) return
        when (result) {
            is ApiResult.Success -> updateState {
                it.copy(
                    products = if (page == 1) result.data.items else (it.products + result.data.items).distinctBy { product -> product.id },
                    page = page,
                    hasMore = result.data.hasMore,
                    loading = false,
                    refreshing = false,
                    loadingMore = false,
                    error = null,
                )
            }
            else -> updateState {
                val message = messageOf(result)
                it.copy(
                    loading = false,
                    refreshing = false,
                    loadingMore = false,
                    error = if (page == 1) message else it.error,
                    loadMoreError = if (page > 1) message else null,
                )
            }
        }
    }

    /**
     * Products of the direct-exchange categories are exchanged after a confirmation; all others
     * open the detail page.
     */
    private fun openProduct(productId: Long) {
        val state = currentState
        // The set's element type is Long?, so the nullable selectedCategoryId can be checked
        // directly. A null category leads to the detail page.
        if (state.selectedCategoryId in DIRECT_EXCHANGE_CATEGORY_IDS) {
            // A product id that is not in the current list is ignored.
            val product = state.products.firstOrNull { it.id == productId } ?: return
            updateState { it.copy(pendingExchangeProduct = product) }
        } else {
            sendEffect(BeiMallEffect.NavigateDetail(productId))
        }
    }

    private fun confirmExchange() {
        val state = currentState
        val product = state.pendingExchangeProduct ?: return
        // exchanging guards against a second confirm before the first one completes.
        if (state.exchanging) return
        updateState { it.copy(exchanging = true) }
        // The category id is taken from the state read at the moment of confirmation, not from
        // state at the time the exchange runs.
        launch { exchangeProduct(state.selectedCategoryId, product) }
    }

    private fun loadSignInfo() {
        launch {
            val result = repository.getSignInfo()
            // A failed fetch is ignored, and the previous signInfo stays.
            if (result is ApiResult.Success) updateState { it.copy(signInfo = result.data) }
        }
    }

    private fun signIn() {
        // The same conditions that disable the sign-in button are checked here again.
        if (currentState.signing || currentState.signInfo?.signedToday == true) return
        updateState { it.copy(signing = true) }
        launch {
            val result = repository.signIn()
            // signing is cleared before the result is handled, whether it succeeded or failed.
            updateState { it.copy(signing = false) }
            if (result is ApiResult.Success) {
                // On success, the sign-in info and the balance are fetched again so the streak and
                // the new balance show.
                sendEffect(BeiMallEffect.ShowToast("签到成功"))
                loadSignInfo()
                refreshUserProfile()
            } else {
                sendEffect(BeiMallEffect.ShowToast(messageOf(result)))
            }
        }
    }

    /** 贝币余额与资料完善状态均来自用户资料；失败时保留旧值。 */
    fun refreshUserProfile() {
        launch {
            val result = userRepository.getProfile()
            if (result is ApiResult.Success) {
                // integral from the profile becomes the displayed balance, and the completion flag
                // is derived from the same profile.
                updateState { it.copy(balance = result.data.integral, profileCompleted = membershipProfileCompleted(result.data)) }
            }
        }
    }

    private fun openRules() {
        updateState { it.copy(showRules = true) }
        // The dialog is shown first. Without a settings repository the method returns here, so no
        // fetch happens.
        val source = settingsRepository ?: return
        // Rules are fetched only while rulesHtml is blank and no fetch is running, so once loaded
        // they are reused on later openings.
        if (currentState.rulesHtml.isNotBlank() || currentState.rulesLoading) return
        updateState { it.copy(rulesLoading = true) }
        launch { fetchRules(source) }
    }

    private enum class OrderLoad { INITIAL, REFRESH, APPEND }

    private fun loadOrders(mode: OrderLoad) {
        val state = currentState
        // An append runs only when another page exists and no order load of any kind is running.
        if (mode == OrderLoad.APPEND && (!state.orderHasMore || state.loadingOrders || state.refreshingOrders || state.loadingMoreOrders)) return
        if (mode != OrderLoad.APPEND) orderJob?.cancel()
        val status: OrderStatus = state.orderStatus
        // An append asks for the next page after orderPage, for example page 3 after 2. Initial
        // and refresh loads always ask for page 1.
        val page = if (mode == OrderLoad.APPEND) state.orderPage + 1 else 1
        updateState {
            it.copy(
                loadingOrders = mode == OrderLoad.INITIAL,
                refreshingOrders = mode == OrderLoad.REFRESH,
                loadingMoreOrders = mode == OrderLoad.APPEND,
                orderError = if (mode == OrderLoad.APPEND) it.orderError else null,
                orderLoadMoreError = null,
            )
        }
        orderJob = launch {
            // The request is made with the status captured above and BEI_MALL_TYPE, so only
            // bei-mall orders of that status come back.
            val result = orderRepository.getOrderPage(status, page, PAGE_SIZE, BEI_MALL_TYPE)
            // A status switched while the request ran makes this response stale.
            if (currentState.orderStatus != status) return@launch
            when (result) {
                is ApiResult.Success -> updateState {
                    it.copy(
                        orders = if (page == 1) result.data.items else (it.orders + result.data.items).distinctBy { order -> order.orderNo },
                        orderPage = page,
                        orderHasMore = result.data.hasMore,
                        loadingOrders = false,
                        refreshingOrders = false,
                        loadingMoreOrders = false,
                        orderError = null,
                    )
                }
                else -> updateState {
                    val message = messageOf(result)
                    it.copy(
                        loadingOrders = false,
                        refreshingOrders = false,
                        loadingMoreOrders = false,
                        orderError = if (page == 1) message else it.orderError,
                        orderLoadMoreError = if (page > 1) message else null,
                    )
                }
            }
        }
    }

    /**
     * A server error keeps its own message unless blank; network errors and the rest get fixed
     * text.
     */
    internal fun messageOf(result: ApiResult<*>): String = when (result) {
        is ApiResult.Error -> result.message.ifBlank { GENERIC_ERROR }
        is ApiResult.NetworkError -> when (result.type) {
            NetworkErrorType.TIMEOUT -> "网络超时，请稍后重试"
            NetworkErrorType.NO_CONNECTION -> "网络连接不可用，请检查网络后重试"
            NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
            // An unknown network error gets the same generic text as results that are neither
            // errors nor network errors.
            NetworkErrorType.UNKNOWN -> GENERIC_ERROR
        }
        else -> GENERIC_ERROR
    }

    companion object {
        /**
         * The same page size is used for the home call, the product pages and the order pages.
         */
        const val PAGE_SIZE = 20

        /** 贝币商城订单在订单列表中的 mallType。 */
        const val BEI_MALL_TYPE = 1

        /** 优惠券（792）与金珠券（829）分类的商品点击后直接兑换，不进详情页。 */
        val DIRECT_EXCHANGE_CATEGORY_IDS: Set<Long?> = setOf(792L, 829L)

        /**
         * Used for blank server messages, unknown network errors and any other non-success result.
         */
        private const val GENERIC_ERROR = "加载失败，请稍后重试"
    }
}
