/*
 * Runs the auto-sell screen: on creation it starts a balance fetch and sends a Load event, and
 * handleEvent routes each user event to paged order loading, order submission or cancellation.
 * Order pages load on the IO dispatcher and are merged into state. ordersRevision and the captured
 * metal type let late responses be dropped after a reset or a metal switch. Submit and cancel
 * report results through toast effects and reload the first page on success, while a failed
 * balance fetch leaves state unchanged.
 */
package com.garderex.userapp.feature.autosell

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.AutomatedRepository

class AutoSellViewModel(
    private val repository: AutomatedRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<AutoSellState, AutoSellEvent, AutoSellEffect>(
    initialState = AutoSellState(),
    dispatchers = dispatchers
) {
    // Increased on every reset so that responses of superseded requests are dropped
    @Volatile
    private var ordersRevision = 0L

    init {
        fetchBalance()
        sendEvent(AutoSellEvent.Load)
    }

    override fun handleEvent(event: AutoSellEvent) {
        when (event) {
            AutoSellEvent.Load -> fetchOrders(reset = true)
            AutoSellEvent.Refresh -> {
                fetchBalance()
                fetchOrders(reset = true, isRefresh = true)
            }
            AutoSellEvent.LoadMore -> fetchOrders(reset = false)
            is AutoSellEvent.SelectMetal -> {
                // Picking the metal that is already selected does nothing, so its list is not
                // cleared.
                if (event.index == currentState.metalIndex) return
                // Clearing orders makes the reset fetch below show the full loading state, because
                // loading is set only when orders are empty and the call is not a refresh.
                updateState { it.copy(metalIndex = event.index, orders = emptyList(), page = 0, hasMore = true, error = null, loadMoreError = null) }
                fetchOrders(reset = true)
            }
            is AutoSellEvent.Submit -> submit(event.price, event.weight)
            is AutoSellEvent.Cancel -> cancel(event.id)
        }
    }

    private fun fetchBalance() {
        launch {
            val result = repository.getBalance()
            if (result is ApiResult.Success) {
                updateState { it.copy(balance = result.data) }
            }
        }
    }

    private fun fetchOrders(reset: Boolean, isRefresh: Boolean = false) {
        val snapshot = currentState
        // Load-more is ignored while any fetch is running or once the last page reported no more
        // items. Resets always go ahead.
        if (!reset && (snapshot.loading || snapshot.refreshing || snapshot.loadingMore || !snapshot.hasMore)) return

        // A reset always asks for page 1. A load-more after page 3 has loaded asks for page 4.
        val page = if (reset) 1 else snapshot.page + 1
        val metalType = snapshot.metalType
        // A reset makes every in-flight request stale. A load-more keeps the current revision, so
        // it is also dropped if a reset starts before it returns.
        val revision = if (reset) ++ordersRevision else ordersRevision
        updateState {
            if (reset) it.copy(
                loading = it.orders.isEmpty() && !isRefresh,
                refreshing = isRefresh,
                loadingMore = false,
                error = null,
                loadMoreError = null
            )
            else it.copy(loadingMore = true, loadMoreError = null)
        }
        launch(dispatchers.io) {
            repository.getOrdersPage(page = page, limit = PAGE_SIZE, metalType = metalType, dealType = 2)
                .let { result ->
                    // Ignore responses of an outdated request or of a previously selected metal
                    if (revision != ordersRevision || currentState.metalType != metalType) return@launch
                    if (result is ApiResult.Success) {
                        val pageData = result.data
                        updateState {
                            // A reset replaces the list. A load-more appends and keeps the first
                            // order for each id, so items repeated across pages are not shown
                            // twice.
                            it.copy(
                                orders = if (reset) pageData.items else (it.orders + pageData.items).distinctBy { order -> order.id },
                                page = page,
                                hasMore = pageData.hasMore,
                                loading = false,
                                refreshing = false,
                                loadingMore = false,
                                error = null,
                                loadMoreError = null
                            )
                        }
                    } else {
                        // Any failure that is not ApiResult.Error, such as a network error, uses
                        // the generic message.
                        val message = if (result is ApiResult.Error) result.message else "网络异常，请稍后重试"
                        updateState {
                            // The blocking error appears only when a reset leaves nothing on
                            // screen. Load-more failures go to loadMoreError instead, and the
                            // existing list stays.
                            val shouldShowBlockingError = reset && it.orders.isEmpty()
                            it.copy(
                                loading = false,
                                refreshing = false,
                                loadingMore = false,
                                error = if (shouldShowBlockingError) message else null,
                                loadMoreError = if (reset) null else message
                            )
                        }
                        // A toast is shown when a list is still visible or on refresh. An empty
                        // first load relies on the blocking error instead.
                        if (currentState.orders.isNotEmpty() || isRefresh) {
                            sendEffect(AutoSellEffect.ShowToast(message))
                        }
                    }
                }
        }
    }

    private fun submit(price: String, weight: String) {
        // Blank or non-numeric input parses to null and is rejected just below.
        val priceValue = price.toDoubleOrNull()
        val weightValue = weight.toDoubleOrNull()
        if (priceValue == null || weightValue == null) {
            sendEffect(AutoSellEffect.ShowToast("请填写完整信息"))
            return
        }
        if (weightValue <= 0.0) {
            sendEffect(AutoSellEffect.ShowToast("出售重量不能为0"))
            return
        }
        // The weight is checked against currentBalance from the current state.
        if (weightValue > currentState.currentBalance) {
            sendEffect(AutoSellEffect.ShowToast("${currentState.metalName}余额不足"))
            return
        }

        launch {
            // The original price and weight strings are sent, not the parsed numbers. 2 is the
            // same value passed as orderType when fetching orders.
            val result = repository.create(2, currentState.metalType, price, weight)
            if (result is ApiResult.Success) {
                sendEffect(AutoSellEffect.ShowToast("提交成功"))
                // Reloading from page 1 makes the new order appear in the list.
                fetchOrders(reset = true)
            } else if (result is ApiResult.Error) {
                sendEffect(AutoSellEffect.ShowToast(result.message))
            } else if (result is ApiResult.NetworkError) {
                sendEffect(AutoSellEffect.ShowToast("网络异常，请稍后重试"))
            }
        }
    }

    private fun cancel(id: Long) {
        launch {
            val result = repository.cancel(id)
            if (result is ApiResult.Success) {
                sendEffect(AutoSellEffect.ShowToast("订单已撤销"))
                fetchOrders(reset = true)
            } else if (result is ApiResult.Error) {
                sendEffect(AutoSellEffect.ShowToast(result.message))
            } else if (result is ApiResult.NetworkError) {
                // A network error gives a fixed message. Any other non-success result shows
                // nothing.
                sendEffect(AutoSellEffect.ShowToast("撤销失败"))
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
