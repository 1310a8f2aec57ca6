/*
 * Drives the postal deposit order list: handleEvent routes each event to loadOrders for paging by
 * the selected tab's status, to refreshOrder to re-check one order's payment, or to onOrderClicked
 * for navigation. loadOrders owns the shared load flags. It sets one of isLoading, isRefreshing or
 * isLoadingMore, fetches on the IO dispatcher, then merges the page into orders or hands off to
 * failLoad. Each load captures loadRevision and selectedTabIndex, so late results from superseded
 * loads are dropped. An initial load is queued from init, so fetching starts as soon as the view
 * model exists.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.PostalDepositOrder
import com.garderex.userapp.domain.repository.DepositRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class StoreGoldOrderViewModel(
    private val repository: DepositRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<StoreGoldOrderState, StoreGoldOrderEvent, StoreGoldOrderEffect>(
    initialState = StoreGoldOrderState(),
    dispatchers = dispatchers
) {
    /**
     * The most recent load coroutine; initial and refresh loads cancel it before starting.
     */
    private var loadJob: Job? = null
    /**
     * Raised by initial and refresh loads only; appends reuse the current value, so a later
     * initial or refresh load makes their results stale too.
     */
    private var loadRevision = 0L

    init {
        sendEvent(StoreGoldOrderEvent.Load)
    }

    override fun handleEvent(event: StoreGoldOrderEvent) {
        when (event) {
            StoreGoldOrderEvent.Load -> loadOrders(LoadMode.INITIAL)
            StoreGoldOrderEvent.Refresh -> loadOrders(LoadMode.REFRESH)
            is StoreGoldOrderEvent.RefreshWithFilter -> {
                // A status that matches no tab makes this event a no-op; a match reloads even when
                // that tab is already selected, unlike TabSelected.
                val index = currentState.tabs.indexOfFirst { it.status == event.status }
                if (index >= 0) {
                    // Clearing orders first lets failLoad show a full-page error for the new tab
                    // instead of keeping the old tab's rows.
                    updateState {
                        it.copy(selectedTabIndex = index, orders = emptyList())
                    }
                    loadOrders(LoadMode.INITIAL)
                }
            }
            StoreGoldOrderEvent.LoadMore -> loadOrders(LoadMode.APPEND)
            is StoreGoldOrderEvent.TabSelected -> if (event.index != currentState.selectedTabIndex) {
                updateState {
                    it.copy(selectedTabIndex = event.index, orders = emptyList())
                }
                loadOrders(LoadMode.INITIAL)
            }
            is StoreGoldOrderEvent.OrderClicked -> onOrderClicked(event.order)
            is StoreGoldOrderEvent.RefreshOrderClicked -> refreshOrder(event.order)
        }
    }

    private fun onOrderClicked(order: PostalDepositOrder) {
        // Only orders with status 2, 3 or 4 have a report to show
        if (order.status != 2 &&
            order.status != 3 &&
            order.status != 4
        ) return
        sendEffect(StoreGoldOrderEffect.NavigateToReport(order))
    }

    private fun refreshOrder(order: PostalDepositOrder) {
        // Only one order refresh is tracked at a time; taps while refreshingOrderNo is set are
        // ignored.
        if (currentState.refreshingOrderNo != null) return
        launch {
            updateState { it.copy(refreshingOrderNo = order.orderNo) }
            when (val result = repository.refreshPostalDepositPayment(order.orderNo)) {
                is ApiResult.Success -> {
                    if (result.data) {
                        // loadOrders skips this refresh if an initial load or another refresh is
                        // already running.
                        loadOrders(LoadMode.REFRESH)
                    } else {
                        sendEffect(StoreGoldOrderEffect.ShowToast("订单未支付"))
                    }
                }
                is ApiResult.Error -> sendEffect(
                    StoreGoldOrderEffect.ShowToast(
                        result.message.ifBlank { "刷新失败" }
                    )
                )
                is ApiResult.NetworkError -> sendEffect(
                    StoreGoldOrderEffect.ShowToast(messageFor(result))
                )
                else -> Unit
            }
            // Cleared after every result branch, so the next refresh tap is accepted again.
            updateState { it.copy(refreshingOrderNo = null) }
        }
    }

    private fun loadOrders(mode: LoadMode) {
        val current = currentState
        // Appending is refused while any load runs or when the last page reported no more items.
        if (mode == LoadMode.APPEND && (
                current.isLoading ||
                    current.isRefreshing ||
                    current.isLoadingMore ||
                    !current.hasMore
                )
        ) return
        // A refresh may start during an append; the new revision then makes the append's result
        // stale.
        if (mode == LoadMode.REFRESH && (current.isLoading || current.isRefreshing)) return

        // With page 3 loaded, an append requests page 4, while initial and refresh loads always
        // request page 1; state.page advances only after a successful response.
        val nextPage = if (mode == LoadMode.APPEND) current.page + 1 else 1
        val tabIndex = current.selectedTabIndex
        // Expects selectedTabIndex to index into tabs.
        val status = current.tabs[tabIndex].status
        // A new revision invalidates results of loads started before it
        val revision = if (mode == LoadMode.APPEND) loadRevision else ++loadRevision
        if (mode != LoadMode.APPEND) loadJob?.cancel()

        updateState {
            it.copy(
                page = if (mode == LoadMode.INITIAL) 1 else it.page,
                hasMore = if (mode == LoadMode.INITIAL) true else it.hasMore,
                isLoading = mode == LoadMode.INITIAL,
                isRefreshing = mode == LoadMode.REFRESH,
                isLoadingMore = mode == LoadMode.APPEND,
                error = if (mode == LoadMode.APPEND) it.error else null,
                appendError = null
            )
        }

        loadJob = launch {
            when (
                val result = withContext(dispatchers.io) {
                    repository.getPostalDepositOrders(
                        page = nextPage,
                        limit = storeGoldOrderPageSize,
                        status = status
                    )
                }
            ) {
                is ApiResult.Success -> {
                    // Suppose a load starts with revision 5 and a tab switch then raises
                    // loadRevision to 6: this result is discarded, and the new tab's state is left
                    // alone.
                    if (revision != loadRevision || tabIndex != currentState.selectedTabIndex) return@launch
                    val page = result.data
                    val mergedOrders = if (mode == LoadMode.APPEND) {
                        currentState.orders + page.items
                    } else {
                        page.items
                    }.distinctBy { it.id }

                    updateState {
                        it.copy(
                            orders = mergedOrders,
                            page = nextPage,
                            hasMore = page.hasMore,
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            error = null,
                            appendError = null
                        )
                    }
                }
                is ApiResult.Error -> {
                    if (revision != loadRevision || tabIndex != currentState.selectedTabIndex) return@launch
                    failLoad(mode, result.message.ifBlank { "加载失败" })
                }
                is ApiResult.NetworkError -> {
                    if (revision != loadRevision || tabIndex != currentState.selectedTabIndex) return@launch
                    failLoad(mode, messageFor(result))
                }
                else -> {
                    if (revision != loadRevision || tabIndex != currentState.selectedTabIndex) return@launch
                    failLoad(mode, "加载失败，请稍后重试")
                }
            }
        }
    }

    private fun failLoad(mode: LoadMode, message: String) {
        updateState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                error = if (mode == LoadMode.INITIAL && it.orders.isEmpty()) message else null,
                appendError = if (mode == LoadMode.APPEND) message else null
            )
        }
        // Append failures surface through appendError alone, without a toast.
        if (mode != LoadMode.APPEND) {
            sendEffect(StoreGoldOrderEffect.ShowToast(message))
        }
    }

    private fun messageFor(error: ApiResult.NetworkError): String =
        when (error.type) {
            NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
            NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
            NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
            NetworkErrorType.UNKNOWN -> "操作失败，请稍后重试"
        }

    /**
     * INITIAL resets paging and shows the main spinner; REFRESH reloads page 1 and keeps the
     * current rows until it succeeds; APPEND fetches the next page and merges it.
     */
    private enum class LoadMode { INITIAL, REFRESH, APPEND }
}
