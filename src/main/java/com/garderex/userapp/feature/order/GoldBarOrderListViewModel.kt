/*
 * Drives a paged gold bar order list through an MVI loop: handleEvent decides whether to reload
 * page one or append the next page, and fetch runs the repository call on the IO dispatcher and
 * folds the outcome into state. A revision counter and the active status filter together decide
 * whether a response still applies, so older in-flight results are ignored after any reset. Cancel
 * and confirm-receive call the repository, report through a toast effect and then reload from page
 * one.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.GoldBarOrder
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class GoldBarOrderListViewModel(
    private val repository: GoldBarOrderListRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<GoldBarOrderListState, GoldBarOrderListEvent, GoldBarOrderListEffect>(
    initialState = GoldBarOrderListState(),
    dispatchers = dispatchers
) {
    /**
     * Makes Load idempotent: only the first Load triggers a fetch, and later reloads must come
     * through Refresh.
     */
    private var loaded = false
    private var fetchJob: Job? = null
    /**
     * Bumped on every reset fetch; each request captures the value at launch and applies its
     * result only if the value still matches.
     */
    private var fetchRevision = 0L

    override fun handleEvent(event: GoldBarOrderListEvent) {
        when (event) {
            GoldBarOrderListEvent.Load -> {
                if (!loaded) {
                    loaded = true
                    fetch(reset = true)
                }
            }
            GoldBarOrderListEvent.Refresh -> fetch(reset = true)
            GoldBarOrderListEvent.LoadMore -> {
                // Blocks LoadMore while any fetch is running or after the server reported no more
                // pages.
                if (currentState.hasMore && !currentState.loading && !currentState.refreshing && !currentState.loadingMore) {
                    fetch(reset = false)
                }
            }
            is GoldBarOrderListEvent.RefreshWithFilter -> {
                // Clearing orders first makes fetch see an empty list, so the reset shows the full
                // loading state rather than pull-refresh. Unlike Filter, this runs even when the
                // status is unchanged.
                updateState { copy(orders = emptyList(), statusFilter = event.status, error = null, page = 1) }
                fetch(reset = true)
            }
            is GoldBarOrderListEvent.Filter -> {
                if (event.status != currentState.statusFilter) {
                    updateState { copy(orders = emptyList(), statusFilter = event.status, error = null, page = 1) }
                    fetch(reset = true)
                }
            }
            is GoldBarOrderListEvent.Cancel -> cancelOrder(event.id)
            is GoldBarOrderListEvent.ConfirmReceive -> confirmReceive(event.id)
        }
    }

    private fun fetch(reset: Boolean) {
        // Example: with page 3 loaded, LoadMore requests page 4, while any reset requests page 1.
        val nextPage = if (reset) 1 else currentState.page + 1
        val filter = currentState.statusFilter
        if (reset) fetchRevision += 1
        val revision = fetchRevision
        // A reset over existing rows counts as pull-to-refresh, and a reset over an empty list
        // counts as an initial load.
        val isPullRefresh = reset && currentState.orders.isNotEmpty()
        if (reset) {
            // A reset cancels whatever request was running, including a load-more.
            fetchJob?.cancel()
        }
        // A reset clears the full-screen error, while a load-more keeps it. errorRetry is cleared
        // either way, so a footer retry message disappears while the next attempt runs.
        updateState { copy(refreshing = isPullRefresh, loading = reset && !isPullRefresh, loadingMore = !reset, error = if (reset) null else error, loadMoreError = null) }
        fetchJob = launch {
            // Responses from a superseded request or for a different filter are dropped.
            when (val result = withContext(dispatchers.io) { repository.getOrderPage(nextPage, PAGE_SIZE, filter) }) {
                is ApiResult.Success -> {
                    // Checking the filter as well as the revision drops a result whose filter
                    // changed after the request started.
                    if (revision != fetchRevision || filter != currentState.statusFilter) return@launch
                    // A reset replaces the list and a load-more appends to it. distinctBy keeps
                    // the first row for each stable id, so an order that a new insert shifts onto
                    // the next page appears once.
                    updateState {
                        copy(
                            orders = (if (reset) result.data.items else orders + result.data.items).distinctBy(::goldBarOrderStableId),
                            loading = false, refreshing = false, loadingMore = false, error = null, loadMoreError = null, page = nextPage, hasMore = result.data.hasMore
                        )
                    }
                }
                is ApiResult.Error -> {
                    if (revision != fetchRevision || filter != currentState.statusFilter) return@launch
                    // A failure on a reset goes to error and shows in place of the list. A failure
                    // while loading more goes to errorRetry and keeps the existing rows.
                    updateState { copy(loading = false, refreshing = false, loadingMore = false, error = if (reset) result.message else error, loadMoreError = if (reset) null else result.message) }
                    sendEffect(GoldBarOrderListEffect.ShowToast(result.message))
                }
                is ApiResult.NetworkError -> {
                    if (revision != fetchRevision || filter != currentState.statusFilter) return@launch
                    updateState { copy(loading = false, refreshing = false, loadingMore = false, error = if (reset) "网络异常，请稍后重试" else error, loadMoreError = if (reset) null else "网络异常，请稍后重试") }
                    sendEffect(GoldBarOrderListEffect.ShowToast("网络异常，请稍后重试"))
                }
                else -> if (revision == fetchRevision && filter == currentState.statusFilter) updateState {
                    copy(loading = false, refreshing = false, loadingMore = false, error = if (reset) "加载失败" else error, loadMoreError = if (reset) null else "加载失败")
                }
            }
        }
    }

    private fun cancelOrder(id: Long) {
        launch {
            when (repository.cancelOrder(id)) {
                is ApiResult.Success -> {
                    sendEffect(GoldBarOrderListEffect.ShowToast("取消订单成功"))
                    // Reloads from page one so the order shows its new status, and this reset also
                    // invalidates any request already in flight.
                    fetch(reset = true)
                }
                is ApiResult.Error -> sendEffect(GoldBarOrderListEffect.ShowToast("操作失败"))
                is ApiResult.NetworkError -> sendEffect(GoldBarOrderListEffect.ShowToast("网络异常，请稍后重试"))
                else -> {}
            }
        }
    }

    private fun confirmReceive(id: Long) {
        launch {
            when (repository.confirmReceive(id)) {
                is ApiResult.Success -> {
                    sendEffect(GoldBarOrderListEffect.ShowToast("确认收货成功"))
                    fetch(reset = true)
                }
                is ApiResult.Error -> sendEffect(GoldBarOrderListEffect.ShowToast("操作失败"))
                is ApiResult.NetworkError -> sendEffect(GoldBarOrderListEffect.ShowToast("网络异常，请稍后重试"))
                else -> {}
            }
        }
    }

    companion object {
        const val PAGE_SIZE = 20

        /**
         * Codes outside the listed set, such as 8 or 9, map to "-".
         */
        fun statusText(status: Int) = when (status) {
            0 -> "待付款"
            1 -> "待发货"
            2 -> "待收货"
            3 -> "已完成"
            4 -> "已取消"
            5 -> "待自提"
            6 -> "退货退款"
            7 -> "已锁价"
            10 -> "待审核"
            else -> "-"
        }

    }
}

/**
 * Uses the order number as the key and falls back to a prefixed id when the number is blank, so a
 * fallback key never matches a real order number.
 */
fun goldBarOrderStableId(order: GoldBarOrder) = order.orderNo.ifBlank { "id:${order.id}" }
