/*
 * Drives a paged list of audit notices. Each event maps to an initial, refresh or append load,
 * which fetches one page from the repository on the io dispatcher and merges it into the state. A
 * revision counter, shared by load and its coroutine, discards results from requests that a newer
 * initial load or refresh has superseded. Failures pass through fail, which shows the message as a
 * full-screen error, a load-more error or a toast, depending on the mode.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.MessageAuditRepository
import kotlinx.coroutines.Job

class MessageAuditViewModel(
    private val repository: MessageAuditRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val unreadCoordinator: MessageUnreadCoordinator? = null,
) : MviViewModel<MessageAuditState, MessageAuditEvent, MessageAuditEffect>(
    MessageAuditState(),
    dispatchers,
) {
    /**
     * Latest launched page request; only initial and refresh loads cancel it.
     */
    private var loadJob: Job? = null
    /**
     * Bumped by every non-append load; a result applies only while its captured revision still
     * matches.
     */
    private var loadRevision = 0L

    override fun handleEvent(event: MessageAuditEvent) {
        when (event) {
            // Runs only on an empty, idle list, so a repeated Load on a filled screen does not
            // reload.
            MessageAuditEvent.Load -> if (currentState.items.isEmpty() && !currentState.loading) {
                load(LoadMode.INITIAL)
            }
            MessageAuditEvent.Refresh -> load(LoadMode.REFRESH)
            // With items present, a retry resumes paging; it still goes through the append guard
            // below.
            MessageAuditEvent.Retry -> load(if (currentState.items.isEmpty()) LoadMode.INITIAL else LoadMode.APPEND)
            MessageAuditEvent.LoadMore -> load(LoadMode.APPEND)
        }
    }

    private fun load(mode: LoadMode) {
        val state = currentState
        // Appending waits until no load of any kind is running and another page is known to exist.
        if (mode == LoadMode.APPEND && (
                state.loading ||
                    state.refreshing ||
                    state.loadingMore ||
                    !state.hasMore
                )
        ) return
        // A refresh is allowed during an append; its revision bump then makes the append's result
        // be ignored.
        if (mode == LoadMode.REFRESH && (state.loading || state.refreshing)) return
        // Initial loads and refreshes always restart from page 1.
        val nextPage = if (mode == LoadMode.APPEND) state.page + 1 else 1
        // A new revision makes results of older, superseded requests get ignored.
        val revision = if (mode == LoadMode.APPEND) {
            loadRevision
        } else {
            loadRevision += 1
            loadRevision
        }
        // Appends keep the running job; other modes cancel it before starting over.
        if (mode != LoadMode.APPEND) {
            loadJob?.cancel()
        }
        // The loading flag is set only for an initial load on an empty list; an append keeps any
        // existing error visible.
        updateState {
            it.copy(
                loading = mode == LoadMode.INITIAL && it.items.isEmpty(),
                refreshing = mode == LoadMode.REFRESH,
                loadingMore = mode == LoadMode.APPEND,
                error = if (mode == LoadMode.APPEND) it.error else null,
                loadMoreError = null,
            )
        }

        loadJob = launch(dispatchers.io) {
            when (val result = repository.getAuditMessages(nextPage, PAGE_SIZE)) {
                is ApiResult.Success -> {
                    // Checked after the suspending call, so a result that arrives after a newer
                    // load started is dropped.
                    if (revision != loadRevision) return@launch
                    // distinctBy keeps the first copy of each id, so items that shift across pages
                    // are not duplicated.
                    val merged = if (mode == LoadMode.APPEND) {
                        currentState.items + result.data.list
                    } else {
                        result.data.list
                    }.distinctBy { it.id }
                    // With total 45, page 2 gives 40 < 45, so hasMore is true; page 3 gives 60 <
                    // 45, so it is false. Without a total, a full page of 20 is taken to mean more
                    // may follow.
                    val hasMore = if (result.data.total > 0) {
                        nextPage.toLong() * PAGE_SIZE < result.data.total
                    } else {
                        result.data.list.size >= PAGE_SIZE
                    }
                    updateState {
                        it.copy(
                            items = merged,
                            page = nextPage,
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            hasMore = hasMore,
                            error = null,
                            loadMoreError = null,
                        )
                    }
                    // The unread count is refreshed only after a successful load.
                    unreadCoordinator?.refresh()
                }
                is ApiResult.Error -> if (revision == loadRevision) fail(mode, result.message)
                is ApiResult.NetworkError -> if (revision == loadRevision) fail(mode, "网络异常，请稍后重试")
                else -> if (revision == loadRevision) fail(mode, "网络异常，请稍后重试")
            }
        }
    }

    /**
     * A full-screen error appears only when an initial load leaves the list empty; a failed
     * refresh keeps the current items and reports the message through a toast effect.
     */
    private fun fail(mode: LoadMode, message: String) {
        updateState {
            it.copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                error = if (mode == LoadMode.INITIAL && it.items.isEmpty()) message else null,
                loadMoreError = if (mode == LoadMode.APPEND) message else null,
            )
        }
        if (mode == LoadMode.REFRESH) sendEffect(MessageAuditEffect.ShowToast(message))
    }

    private enum class LoadMode { INITIAL, REFRESH, APPEND }

    private companion object {
        /**
         * Page size sent to the repository, also used in the hasMore arithmetic.
         */
        const val PAGE_SIZE = 20
    }
}
