/*
 * Turns list events into paged repository fetches and folds each result into
 * FactoryOrderListState. Each fetch reads the page and filter, sets the progress flags, then
 * launches on the io dispatcher. A reset bumps fetchRevision, so isCurrent drops any reply that
 * arrives after a newer reset or a filter change. Failures go through fail, which sets the
 * matching error field and emits a toast effect.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.OrderCenterRepository

import kotlinx.coroutines.Job

class FactoryOrderListViewModel(
    private val repository: OrderCenterRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<FactoryOrderListState, FactoryOrderListEvent, FactoryOrderListEffect>(
    initialState = FactoryOrderListState(),
    dispatchers = dispatchers
) {
    /**
     * Makes Load happen once; Refresh and Filter fetch regardless.
     */
    private var loaded = false
    /**
     * Only resets bump this; a load-more keeps the value, so a reset issued while it runs makes
     * its reply stale.
     */
    private var fetchRevision = 0L
    /**
     * Only a reset cancels this job; a load-more just replaces the reference.
     */
    private var fetchJob: Job? = null

    override fun handleEvent(event: FactoryOrderListEvent) {
        when (event) {
            FactoryOrderListEvent.Load -> {
                if (!loaded) {
                    loaded = true
                    fetch(reset = true)
                }
            }
            FactoryOrderListEvent.Refresh -> fetch(reset = true)
            is FactoryOrderListEvent.Filter -> {
                // Emptying orders first makes the next fetch show full loading rather than
                // refreshing, because keepContent needs a non-empty list.
                if (event.status != currentState.statusFilter) {
                    updateState {
                        it.copy(
                            statusFilter = event.status,
                            orders = emptyList(),
                            page = 1,
                            hasMore = true,
                            error = null,
                            loadMoreError = null
                        )
                    }
                    fetch(reset = true)
                }
            }
            FactoryOrderListEvent.LoadMore -> {
                if (currentState.canLoadMore()) fetch(reset = false)
            }
        }
    }

    private fun fetch(reset: Boolean) {
        // With page = 3, LoadMore requests page 4. The state page becomes 4 only on success, so a
        // failed load-more retries the same page.
        val page = if (reset) 1 else currentState.page + 1
        val status = currentState.statusFilter
        val revision = if (reset) ++fetchRevision else fetchRevision
        val keepContent = reset && currentState.orders.isNotEmpty()
        if (reset) fetchJob?.cancel()
        updateState {
            it.copy(
                loading = reset && !keepContent,
                refreshing = keepContent,
                loadingMore = !reset,
                error = if (reset) null else it.error,
                loadMoreError = null
            )
        }
        fetchJob = launch(dispatchers.io) {
            // A reset replaces the list and a load-more appends to it; distinctBy then keeps the
            // first item for each stable id.
            when (val result = repository.getFactoryOrderPage(page = page, limit = 20, status = status)) {
                is ApiResult.Success -> if (isCurrent(revision, status)) updateState { state ->
                    state.copy(
                        orders = (if (reset) result.data.items else state.orders + result.data.items).distinctBy(
                            ::factoryOrderStableId
                        ),
                        loading = false,
                        refreshing = false,
                        loadingMore = false,
                        error = null,
                        loadMoreError = null,
                        page = page,
                        hasMore = result.data.hasMore
                    )
                }
                is ApiResult.Error -> if (isCurrent(revision, status)) fail(reset, result.message)
                is ApiResult.NetworkError -> if (isCurrent(revision, status)) fail(reset, "网络异常，请稍后重试")
                else -> if (isCurrent(revision, status)) fail(reset, "加载失败")
            }
        }
    }

    /**
     * The status check also rejects replies for a filter that changed while the request was in
     * flight.
     */
    private fun isCurrent(revision: Long, status: Int): Boolean = revision == fetchRevision && status == currentState.statusFilter

    /**
     * A reset failure sets error and leaves the orders in place; a load-more failure keeps the
     * earlier error and sets loadMoreError.
     */
    private fun fail(reset: Boolean, message: String) {
        updateState {
            it.copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                error = if (reset) message else it.error,
                loadMoreError = if (reset) null else message
            )
        }
        sendEffect(FactoryOrderListEffect.ShowToast(message))
    }
}
