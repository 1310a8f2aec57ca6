/*
 * Drives a paged list of flash-sale orders that can be filtered by status. Events from handleEvent
 * either change state directly or go through load, which sets a busy flag, fetches one page on the
 * IO dispatcher and merges it into the order list. A revision counter shared by the Filter branch
 * and load lets the code drop results of requests that were overtaken. The busy flags allow only
 * one load at a time, and paying emits a navigation effect instead of changing state.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.FlashSaleOrder
import com.garderex.userapp.domain.repository.FlashSaleRepository
import kotlinx.coroutines.withContext

class FlashSaleOrderViewModel(
    private val repository: FlashSaleRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<FlashSaleOrderState, FlashSaleOrderEvent, FlashSaleOrderEffect>(
    FlashSaleOrderState(),
    dispatchers
) {
    /**
     * Bumped by every reset load and every filter change; a response is applied only if the
     * version it captured still equals this value.
     */
    private var loadRevision = 0L

    override fun handleEvent(event: FlashSaleOrderEvent) {
        when (event) {
            FlashSaleOrderEvent.Load -> load(reset = true)
            FlashSaleOrderEvent.Refresh -> load(reset = true, silentRefresh = true)
            is FlashSaleOrderEvent.Filter -> {
                // Selecting the filter that is already active is ignored, so it causes no reload.
                if (event.status != currentState.statusFilter) {
                    // Incremented before the busy flags are cleared, so a request already in
                    // flight sees a mismatch and is dropped while the load below can start at
                    // once.
                    loadRevision++
                    updateState {
                        copy(
                            orders = emptyList(),
                            statusFilter = event.status,
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            error = null,
                            loadMoreError = null,
                            page = 1,
                            hasMore = false
                        )
                    }
                    load(reset = true)
                }
            }
            FlashSaleOrderEvent.LoadMore -> load(reset = false)
            is FlashSaleOrderEvent.PayOrder -> goPayOrder(event.order)
            is FlashSaleOrderEvent.OpenDetail -> updateState { copy(selectedOrder = event.order) }
            FlashSaleOrderEvent.CloseDetail -> updateState { copy(selectedOrder = null) }
            is FlashSaleOrderEvent.FinishOrder -> finishOrder(event.id)
        }
    }

    private fun load(reset: Boolean, silentRefresh: Boolean = false) {
        // Any load in flight blocks a new one, and LoadMore also stops once hasMore is false.
        if (
            currentState.isLoading ||
            currentState.isRefreshing ||
            currentState.isLoadingMore ||
            (!reset && !currentState.hasMore)
        ) return
        // For example, LoadMore on page 3 requests page 4, while any reset requests page 1.
        val nextPage = if (reset) 1 else currentState.page + 1
        val statusFilter = currentState.statusFilter
        // Only resets take a new version; a LoadMore shares the current one, so a later reset or
        // filter change voids it.
        val requestVersion = if (reset) ++loadRevision else loadRevision
        updateState {
            // Load shows the full spinner, Refresh shows the refresh indicator and LoadMore shows
            // the footer indicator; only a reset clears the old error.
            copy(
                isLoading = reset && !silentRefresh,
                isRefreshing = reset && silentRefresh,
                isLoadingMore = !reset,
                error = if (reset) null else error,
                loadMoreError = null
            )
        }
        launch {
            val result = withContext(dispatchers.io) { repository.getOrderList(nextPage, PAGE_SIZE, statusFilter) }
            // Drop responses of superseded requests or of a changed filter
            if (result is ApiResult.Success) {
                if (requestVersion != loadRevision || statusFilter != currentState.statusFilter) return@launch
                // A reset replaces the list and LoadMore appends to it; distinctBy on the stable
                // id keeps the first copy of an order that appears on two pages.
                result.data.let { pageResult ->
                    updateState {
                        copy(
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            error = null,
                            loadMoreError = null,
                            orders = (if (reset) pageResult.items else orders + pageResult.items)
                                .distinctBy { flashSaleOrderStableId(it) },
                            page = pageResult.page,
                            hasMore = pageResult.hasMore
                        )
                    }
                }
            } else if (requestVersion != loadRevision || statusFilter != currentState.statusFilter) {
                return@launch
            } else {
                // Falls back to a fixed message when the result is not an ApiResult.Error.
                val message = (result as? ApiResult.Error)?.message ?: "加载失败"
                // A failed reset shows the error in place of the list, while a failed LoadMore
                // keeps the prior error and reports through a toast instead.
                updateState {
                    copy(
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        error = if (reset) message else error,
                        loadMoreError = if (reset) null else message
                    )
                }
            }
        }
    }

    private fun goPayOrder(order: FlashSaleOrder) {
        sendEffect(FlashSaleOrderEffect.NavigateToConfirm(order.prodOrderNo, order.orderId))
    }

    private fun finishOrder(id: Long) {
        launch {
            // After the repository call returns, the list is reloaded from page 1 through the Load
            // event.
            withContext(dispatchers.io) { repository.rollbackStock(id) }
            handleEvent(FlashSaleOrderEvent.Load)
        }
    }

    private companion object {
        /**
         * Page size sent with every page request.
         */
        const val PAGE_SIZE = 20
    }
}

/**
 * Uses orderId, then orderNo when orderId is blank, and otherwise the numeric id as text.
 */
fun flashSaleOrderStableId(order: FlashSaleOrder): String =
    order.orderId.ifBlank { order.orderNo.ifBlank { order.id.toString() } }
