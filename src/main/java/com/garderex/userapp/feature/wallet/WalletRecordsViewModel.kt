/*
 * Drives a paged wallet-records list by turning UI events into load calls, each of which fetches
 * one page of PAGE_SIZE items from WalletRepository on the IO dispatcher and merges it into
 * WalletRecordsState. An initial load clears the list, a refresh reloads page 1 while keeping the
 * shown rows, and an append fetches the next page. The shared requestVersion counter and the
 * single loadJob let newer initial or refresh loads cancel older ones and make their late results
 * stale. Failures go through fail, which chooses between inline errors and a one-off message
 * effect by mode.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.WalletRecordTab
import com.garderex.userapp.domain.repository.WalletRepository
import kotlinx.coroutines.Job

class WalletRecordsViewModel(
    private val repository: WalletRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<WalletRecordsState, WalletRecordsEvent, WalletRecordsEffect>(
    initialState = WalletRecordsState(),
    dispatchers = dispatchers
) {
    private var loadJob: Job? = null
    /**
     * Incremented by every non-append load; a result is applied only while the version it captured
     * still equals this value.
     */
    private var requestVersion = 0L

    override fun handleEvent(event: WalletRecordsEvent) {
        when (event) {
            is WalletRecordsEvent.Load -> load(event.initialTab, LoadMode.INITIAL)
            is WalletRecordsEvent.SelectTab -> {
                // Reselecting the tab already shown does nothing, so the list is not reloaded.
                if (event.tab != currentState.selectedTab) load(event.tab, LoadMode.INITIAL)
            }
            WalletRecordsEvent.Refresh -> load(currentState.selectedTab, LoadMode.REFRESH)
            WalletRecordsEvent.LoadMore -> load(currentState.selectedTab, LoadMode.APPEND)
            // Retry restarts from page 1 with an empty list rather than repeating the failed page.
            WalletRecordsEvent.Retry -> load(currentState.selectedTab, LoadMode.INITIAL)
        }
    }

    private fun load(tab: WalletRecordTab, mode: LoadMode) {
        val current = currentState
        // An append is skipped while any load runs or once the server reported no more pages, so
        // the page number never advances twice at once.
        if (mode == LoadMode.APPEND && (current.isLoading || current.isRefreshing || current.isLoadingMore || !current.hasMore)) return
        // A refresh may start over a running append; loadJob then holds the append job, so it is
        // cancelled below.
        if (mode == LoadMode.REFRESH && (current.isLoading || current.isRefreshing)) return
        // For example, with page 2 loaded an append requests page 3, while initial and refresh
        // loads always request page 1.
        val targetPage = if (mode == LoadMode.APPEND) current.page + 1 else 1
        // Appending keeps the current request version; other loads supersede earlier requests
        val version = if (mode == LoadMode.APPEND) requestVersion else ++requestVersion
        // Only superseding loads cancel the previous job; if an append captured version 4 and a
        // refresh then bumps it to 5, the append's result is ignored.
        if (mode != LoadMode.APPEND) loadJob?.cancel()
        // Flags are set before launching so the guards in later calls already see this load as
        // running; an initial load also resets records, page and hasMore.
        updateState {
            it.copy(
                selectedTab = tab,
                records = if (mode == LoadMode.INITIAL) emptyList() else it.records,
                page = if (mode == LoadMode.INITIAL) 1 else it.page,
                hasMore = if (mode == LoadMode.INITIAL) true else it.hasMore,
                isLoading = mode == LoadMode.INITIAL,
                isRefreshing = mode == LoadMode.REFRESH,
                isLoadingMore = mode == LoadMode.APPEND,
                error = if (mode == LoadMode.APPEND) it.error else null,
                loadMoreError = null
            )
        }
        loadJob = launch(dispatchers.io) { loadPage(tab, targetPage, version, mode) }
    }

    private suspend fun loadPage(tab: WalletRecordTab, targetPage: Int, version: Long, mode: LoadMode) {
        when (val result = repository.getWalletRecords(tab, targetPage, PAGE_SIZE)) {
            is ApiResult.Success -> {
                // Drops the result if a newer load began or the tab changed after this request
                // started.
                if (version != requestVersion || currentState.selectedTab != tab) return
                updateState { state ->
                    val appended = if (mode == LoadMode.APPEND) state.records + result.data.items else result.data.items
                    state.copy(
                        records = appended.distinctBy { it.key },
                        page = targetPage,
                        hasMore = result.data.hasMore,
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        error = null,
                        loadMoreError = null
                    )
                }
            }
            is ApiResult.Error -> fail(result.message, version, mode)
            is ApiResult.NetworkError -> fail(networkMessage(result.type), version, mode)
            else -> if (version == requestVersion) fail("查询失败，请稍后重试", version, mode)
        }
    }

    /**
     * Ignores stale failures. A full-screen error is set only for an initial load with no rows; an
     * append failure sets loadMoreError and sends no effect, while initial and refresh failures
     * also emit a ShowMessage effect.
     */
    private fun fail(message: String, version: Long, mode: LoadMode) {
        if (version != requestVersion) return
        updateState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                error = if (mode == LoadMode.INITIAL && it.records.isEmpty()) message else null,
                loadMoreError = if (mode == LoadMode.APPEND) message else null
            )
        }
        if (mode != LoadMode.APPEND) sendEffect(WalletRecordsEffect.ShowMessage(message))
    }

    /**
     * Maps each network error type to a fixed message; UNKNOWN uses the same generic text as the
     * fallback in loadPage.
     */
    private fun networkMessage(type: NetworkErrorType): String = when (type) {
        NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
        NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
        NetworkErrorType.UNKNOWN -> "查询失败，请稍后重试"
    }

    private enum class LoadMode { INITIAL, REFRESH, APPEND }

    private companion object {
        /**
         * Number of records requested per page.
         */
        const val PAGE_SIZE = 10
    }
}
