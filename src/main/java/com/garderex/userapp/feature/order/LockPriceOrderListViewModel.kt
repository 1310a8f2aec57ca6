/*
 * Drives a paged list of lock-price orders, with every screen event ending in fetch. fetch sets
 * loading flags, requests a page of 20 on the io dispatcher and applies the reply only if no reset
 * or filter change came in between. A reset replaces the list and shows a failure as an error,
 * while a load-more appends and shows it as a toast.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.OrderCenterRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class LockPriceOrderListViewModel(
    private val repository: OrderCenterRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<LockPriceOrderListState, LockPriceOrderListEvent, LockPriceOrderListEffect>(LockPriceOrderListState(), dispatchers) {
    /**
     * Only resets cancel this job; a load-more overwrites the reference without cancelling.
     */
    private var fetchJob: Job? = null
    // Bumped on every reset so responses of older requests are ignored.
    private var fetchRevision = 0L
    private var loaded = false
    override fun handleEvent(event: LockPriceOrderListEvent) {
        when (event) {
            // Load fetches once per instance; later Load events are ignored, while Refresh always
            // fetches.
            LockPriceOrderListEvent.Load -> { if (!loaded) { loaded = true; fetch(true) } }
            LockPriceOrderListEvent.Refresh -> fetch(true)
            LockPriceOrderListEvent.LoadMore -> if (currentState.canLoadMore()) fetch(false)
            is LockPriceOrderListEvent.Filter -> if (event.status != currentState.statusFilter) {
                // Emptying orders here makes fetch treat this as an initial load rather than a
                // refresh.
                updateState { it.copy(orders = emptyList(), statusFilter = event.status, error = null, loadMoreError = null, page = 1, hasMore = true) }
                fetch(true)
            }
        }
    }

    private fun fetch(reset: Boolean) {
        val requestedPage = if (reset) 1 else currentState.page + 1
        val requestedStatus = currentState.statusFilter
        // A load-more shares the current revision, so a later reset drops it: load-more at 3,
        // refresh makes 4, and the load-more reply no longer matches.
        val revision = if (reset) ++fetchRevision else fetchRevision
        val refreshing = reset && currentState.orders.isNotEmpty()
        if (reset) fetchJob?.cancel()
        // A reset clears the old error; a load-more keeps it.
        updateState { it.copy(loading = reset && !refreshing, refreshing = refreshing, loadingMore = !reset, error = it.error.takeIf { !reset }, loadMoreError = null) }
        fetchJob = launch(dispatchers.main) {
            when (val result = withContext(dispatchers.io) { repository.getLockPriceOrderPage(requestedPage, 20, requestedStatus) }) {
                is ApiResult.Success -> if (isCurrent(revision, requestedStatus)) updateState { s ->
                    // Drop orders whose stable id is already in the list.
                    val orders = (if (reset) result.data.items else s.orders + result.data.items).distinctBy(::lockPriceOrderStableId)
                    // page advances only on success, so a failed load-more retries the same page
                    // next time.
                    s.copy(orders = orders, loading = false, refreshing = false, loadingMore = false, error = null, loadMoreError = null, page = requestedPage, hasMore = result.data.hasMore)
                }
                is ApiResult.Error -> if (isCurrent(revision, requestedStatus)) fail(reset, result.message)
                is ApiResult.NetworkError -> if (isCurrent(revision, requestedStatus)) fail(reset, "网络异常，请稍后重试")
                else -> if (isCurrent(revision, requestedStatus)) fail(reset, "加载失败")
            }
        }
    }

    /**
     * Also compares status, so a reply for an earlier filter is discarded.
     */
    private fun isCurrent(revision: Long, status: Int?) = revision == fetchRevision && status == currentState.statusFilter
    private fun fail(reset: Boolean, message: String) {
        updateState { it.copy(loading = false, refreshing = false, loadingMore = false, error = if (reset) message else it.error, loadMoreError = message.takeIf { !reset }) }
        sendEffect(LockPriceOrderListEffect.ShowToast(message))
    }
}
