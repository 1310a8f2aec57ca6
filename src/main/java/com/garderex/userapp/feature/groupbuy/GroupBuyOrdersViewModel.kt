/*
 * Loads a paged list of group-buy orders, filtered by status and keyword, and turns UI events into
 * repository calls or navigation effects. Every load goes through fetch. It takes a snapshot of
 * the filters, sets one busy flag, and applies a response only if the response's generation and
 * filters still match the state. A filter change clears the list and bumps loadRevision first, so
 * late pages from the old filter are dropped.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.GroupBuyRepository

class GroupBuyOrdersViewModel(
    private val repository: GroupBuyRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<GroupBuyOrdersState, GroupBuyOrdersEvent, GroupBuyOrdersEffect>(GroupBuyOrdersState(), dispatchers) {
    /**
     * Request generation. Each reset fetch and each filter change increments it, while load-more
     * reuses it so appended pages still apply.
     */
    private var loadRevision = 0L
    /**
     * Makes Load start the first fetch only once; later Load events do nothing, and Refresh
     * reloads.
     */
    private var loaded = false

    override fun handleEvent(event: GroupBuyOrdersEvent) {
        when (event) {
            GroupBuyOrdersEvent.Load -> {
                if (!loaded) {
                    loaded = true
                    fetch(reset = true)
                }
            }
            GroupBuyOrdersEvent.Refresh -> fetch(reset = true, refreshing = true)
            GroupBuyOrdersEvent.LoadMore -> fetch(reset = false)
            is GroupBuyOrdersEvent.SelectStatus -> synchronized(this) {
                // Re-selecting the current status neither clears the list nor refetches.
                if (event.status == currentState.status) return
                // Invalidate any in-flight page before the list identity changes.
                loadRevision++
                updateState { it.copy(status = event.status, orders = emptyList(), page = 1, hasMore = false, loading = false, refreshing = false, loadingMore = false, error = null, loadMoreError = null) }
                fetch(reset = true)
            }
            is GroupBuyOrdersEvent.Search -> synchronized(this) {
                // Unlike status, a keyword equal to the current one still clears the list and
                // reloads.
                loadRevision++
                updateState { it.copy(keyword = event.keyword, orders = emptyList(), page = 1, hasMore = false, loading = false, refreshing = false, loadingMore = false, error = null, loadMoreError = null) }
                fetch(reset = true)
            }
            is GroupBuyOrdersEvent.OpenDetail -> sendEffect(GroupBuyOrdersEffect.NavigateDetail(event.orderId))
            is GroupBuyOrdersEvent.Confirm -> sendEffect(GroupBuyOrdersEffect.NavigateFinalPayment(event.pinkId))
        }
    }

    private fun fetch(reset: Boolean, refreshing: Boolean = false) {
        // Only one request runs at a time: any busy flag blocks a new fetch, and load-more also
        // stops once hasMore is false. Filter changes clear the flags first, so their fetch always
        // starts.
        if (currentState.loading || currentState.refreshing || currentState.loadingMore || !reset && !currentState.hasMore) return
        val nextPage = if (reset) 1 else currentState.page + 1
        // Snapshot of the filters this request uses, compared with the state when the response
        // arrives.
        val query = currentState
        val requestId = if (reset) ++loadRevision else loadRevision
        // A refresh sets refreshing instead of loading, so the current list stays visible;
        // load-more keeps any earlier full-page error.
        updateState { it.copy(loading = reset && !refreshing, refreshing = reset && refreshing, loadingMore = !reset, error = if (reset) null else it.error, loadMoreError = null) }
        launch(dispatchers.io) {
            when (val result = repository.getOrders(page = nextPage, limit = PAGE_SIZE, status = query.status, combinationName = query.keyword)) {
                is ApiResult.Success -> synchronized(this@GroupBuyOrdersViewModel) {
                    // Ignore a response only after the request's true scope changes. Keeping the
                    // same generation for sequential scrolling preserves appended pages.
                    if (requestId != loadRevision || query.status != currentState.status || query.keyword != currentState.keyword) return@launch
                    updateState {
                        val combined = if (reset) result.data.orders else it.orders + result.data.orders
                        // Drop orders repeated across pages, keyed by their stable id.
                        val stable = combined.distinctBy { order -> groupBuyOrderStableId(order) }
                        // With a total count, more pages remain while the deduplicated list is
                        // shorter: for count 45, sizes go 20, 40, then 45 stops. Without a count,
                        // a full page of 20 means more.
                        val hasMore = result.data.count?.let { stable.size < it } ?: (result.data.orders.size >= PAGE_SIZE)
                        it.copy(
                            orders = stable,
                            page = nextPage,
                            hasMore = hasMore,
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            error = null,
                            loadMoreError = null,
                        )
                    }
                }
                else -> synchronized(this@GroupBuyOrdersViewModel) {
                    if (requestId != loadRevision || query.status != currentState.status || query.keyword != currentState.keyword) return@launch
                    val message = result.messageOr("加载团购订单失败")
                    updateState {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            error = if (reset) message else it.error,
                            loadMoreError = if (reset) null else message,
                        )
                    }
                    // Only first-page failures raise ShowError. A failed load-more just sets
                    // loadMoreError and keeps the orders and page, so it can be retried.
                    if (reset) sendEffect(GroupBuyOrdersEffect.ShowError(message))
                }
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
