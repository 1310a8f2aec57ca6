/*
 * Drives the paged deduction-record list: handleEvent routes screen events into loadPage, which
 * sets a busy flag, fetches one page on the IO dispatcher and either merges it into state or
 * passes the failure to finishWithError. A revision counter shared by all loads lets a newer
 * initial or refresh request turn older responses stale, while appends reuse the current revision.
 */
package com.garderex.userapp.feature.beimall

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.BeiMallDeductionRecord
import com.garderex.userapp.domain.repository.BeiMallRepository

import kotlinx.coroutines.Job

/**
 * Loads the paged deduction-record list.
 */
class BeiMallDeductionRecordsViewModel(
    private val repository: BeiMallRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<
    BeiMallDeductionRecordsState,
    BeiMallDeductionRecordsEvent,
    BeiMallDeductionRecordsEffect,
>(BeiMallDeductionRecordsState(), dispatchers) {

    private enum class LoadMode { INITIAL, REFRESH, APPEND }

    private var loaded = false
    private var loadJob: Job? = null
    /**
     * Bumped by every initial or refresh load; a response whose captured value no longer matches
     * is dropped.
     */
    private var requestRevision = 0L

    override fun handleEvent(event: BeiMallDeductionRecordsEvent) {
        when (event) {
            // Guards so repeated Load events fetch only once; Retry bypasses this guard.
            BeiMallDeductionRecordsEvent.Load -> if (!loaded) {
                loaded = true
                loadPage(1, LoadMode.INITIAL)
            }
            BeiMallDeductionRecordsEvent.Retry -> loadPage(1, LoadMode.INITIAL)
            BeiMallDeductionRecordsEvent.Refresh -> loadPage(1, LoadMode.REFRESH)
            BeiMallDeductionRecordsEvent.LoadMore -> {
                val state = currentState
                // Skipped while any load runs or the last page reported no more, so after page 2
                // loads the next request is page 3.
                if (state.hasMore && !state.loading && !state.refreshing && !state.loadingMore) {
                    loadPage(state.page + 1, LoadMode.APPEND)
                }
            }
        }
    }

    private fun loadPage(page: Int, mode: LoadMode) {
        val current = currentState
        // A refresh while an initial load or another refresh is pending is ignored.
        if (mode == LoadMode.REFRESH && (current.loading || current.refreshing)) return
        if (mode != LoadMode.APPEND) {
            requestRevision += 1
            loadJob?.cancel()
        }
        val revision = requestRevision
        updateState {
            // The initial spinner shows only when there is no list yet; an append keeps any
            // existing error.
            it.copy(
                loading = mode == LoadMode.INITIAL && it.records.isEmpty(),
                refreshing = mode == LoadMode.REFRESH,
                loadingMore = mode == LoadMode.APPEND,
                error = if (mode == LoadMode.APPEND) it.error else null,
                loadMoreError = null,
            )
        }
        loadJob = launch(dispatchers.io) {
            val result = repository.getDeductionRecords(page, PAGE_SIZE)
            // Stale response: a newer initial or refresh load started after this request.
            if (revision != requestRevision) return@launch
            if (result is ApiResult.Success) {
                // Duplicates are removed by recordKey, and distinctBy keeps the first copy, so a
                // record already listed is not added twice.
                updateState { state ->
                    state.copy(
                        records = if (mode == LoadMode.APPEND) {
                            (state.records + result.data.items).distinctBy(::recordKey)
                        } else {
                            result.data.items.distinctBy(::recordKey)
                        },
                        page = page,
                        hasMore = result.data.hasMore,
                        loading = false,
                        refreshing = false,
                        loadingMore = false,
                        error = null,
                        loadMoreError = null,
                    )
                }
            } else {
                finishWithError(mode, result.message())
            }
        }
    }

    /**
     * The list-level error appears only for an initial load with no records; a failed append sets
     * only loadMoreError.
     */
    private fun finishWithError(mode: LoadMode, message: String) {
        updateState {
            it.copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                error = if (mode == LoadMode.INITIAL && it.records.isEmpty()) message else null,
                loadMoreError = if (mode == LoadMode.APPEND) message else null,
            )
        }
        // A failed refresh keeps the list and reports the error as a toast.
        if (mode == LoadMode.REFRESH) {
            sendEffect(BeiMallDeductionRecordsEffect.ShowToast(message))
        }
    }

    /**
     * Uses the server message for Error and fixed fallback text otherwise.
     */
    private fun ApiResult<*>.message(): String = when (this) {
        is ApiResult.Error -> message
        is ApiResult.NetworkError -> "网络异常，请稍后重试"
        else -> "加载失败，请稍后重试"
    }

    /**
     * For example, id 7 gives "id:7"; id 0 falls back to the order number and creation time.
     */
    private fun recordKey(record: BeiMallDeductionRecord): String {
        // Prefer the ledger id; fall back to order number and time when it is missing.
        return "id:${record.id}".takeIf { record.id > 0 }
            ?: "order:${record.orderNo}:${record.createTime}"
    }

    companion object {
        /**
         * Requested page size; whether more pages exist comes from the server's hasMore, not from
         * this count.
         */
        const val PAGE_SIZE = 20
    }
}
