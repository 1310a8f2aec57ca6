/*
 * Drives a paged list of records that is filtered by buy or sell status, and holds the current
 * sell price and add, sell and delete actions. Events go through handleEvent, which starts
 * coroutines that call AbacusRepository and write the results into AbacusState, while one-off
 * toasts go out as AbacusEffect. A reset reload starts again from page 1, and LoadMore appends the
 * next page. The recordsRevision counter, shared by all fetches, lets a stale response be dropped
 * so it cannot overwrite newer data.
 */
package com.garderex.userapp.feature.abacus

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.AbacusRepository
import com.garderex.userapp.domain.repository.AuthRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class AbacusViewModel(
    private val repository: AbacusRepository,
    private val authRepository: AuthRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<AbacusState, AbacusEvent, AbacusEffect>(
    initialState = AbacusState(),
    dispatchers = dispatchers,
) {
    /**
     * Incremented on every reset fetch. A response is applied only if this value has not changed
     * since its request was made.
     */
    private var recordsRevision = 0L

    /**
     * The price request and the first list load start independently, so either one can finish
     * first.
     */
    init {
        fetchPrice()
        sendEvent(AbacusEvent.Load)
    }

    override fun handleEvent(event: AbacusEvent) {
        when (event) {
            AbacusEvent.Load -> fetchList(reset = true)
            AbacusEvent.Refresh -> {
                fetchPrice()
                fetchList(reset = true, refresh = true)
            }
            AbacusEvent.LoadMore -> fetchList(reset = false)
            is AbacusEvent.ChangeFilter -> {
                // Choosing the filter already in use does nothing. Otherwise the records are
                // cleared first, so the fetch that follows sees an empty list and shows the full
                // loading state instead of refreshing.
                if (event.filter != currentState.filter) {
                    updateState {
                        copy(
                            records = emptyList(),
                            filter = event.filter,
                            page = 0,
                            hasMore = true,
                            error = null,
                            loadMoreError = null,
                        )
                    }
                    fetchList(reset = true)
                }
            }
            is AbacusEvent.Add -> add(event.purchasePrice, event.weight)
            is AbacusEvent.Sell -> sell(event.id, event.sellPrice)
            is AbacusEvent.Delete -> delete(event.id)
        }
    }

    private fun statusFilter(): Boolean? = when (currentState.filter) {
        AbacusFilter.BUY -> true
        AbacusFilter.SELL -> false
        AbacusFilter.ALL -> null
    }

    private fun fetchPrice() {
        launch {
            when (val result = repository.getCurrentPrice()) {
                is ApiResult.Success -> {
                    updateState { copy(currentPrice = result.data.sellPrice) }
                }
                else -> Unit
            }
        }
    }

    private fun fetchList(reset: Boolean, refresh: Boolean = false) {
        val before = currentState
        // Load-more is skipped while any load is running or once hasMore is false. Resets are
        // never skipped. For example, with page 2 loaded and nothing in flight, LoadMore asks for
        // page 3.
        if (!reset && (before.loading || before.refreshing || before.loadingMore || !before.hasMore)) return
        val page = if (reset) 1 else before.page + 1
        val filter = before.filter
        // Bumping the revision here makes any earlier request that is still in flight stale,
        // including earlier load-more requests.
        if (reset) recordsRevision += 1
        val revision = recordsRevision

        updateState {
            if (reset) {
                copy(
                    loading = records.isEmpty() && !refresh,
                    refreshing = refresh,
                    loadingMore = false,
                    error = null,
                    loadMoreError = null,
                )
            } else {
                copy(loadingMore = true, loadMoreError = null)
            }
        }

        launch {
            // Takes a single snapshot of the session. Without a session, userId 0 is sent.
            val session = authRepository.observeSession().first()
            val result = withContext(dispatchers.io) { repository.getListPage(
                page = page,
                limit = PAGE_SIZE,
                status = when (filter) {
                    AbacusFilter.ALL -> null
                    AbacusFilter.BUY -> true
                    AbacusFilter.SELL -> false
                },
                userId = session?.userId ?: 0L,
            ) }
            // Drop responses superseded by a newer reset or a filter change
            if (revision != recordsRevision || currentState.filter != filter) return@launch
            when (result) {
                is ApiResult.Success -> updateState {
                    // A reset replaces the list. Appending removes duplicates by id, so a record
                    // that moved from page 2 onto page 3 between requests appears only once.
                    val nextRecords = if (reset) {
                        result.data.items
                    } else {
                        (records + result.data.items).distinctBy { it.id }
                    }
                    copy(
                        records = nextRecords,
                        page = page,
                        hasMore = result.data.hasMore,
                        loading = false,
                        refreshing = false,
                        loadingMore = false,
                        error = null,
                        loadMoreError = null,
                    )
                }
                else -> {
                    // Results other than Error fall back to a fixed network-failure message.
                    val message = if (result is ApiResult.Error) result.message else "网络异常，请稍后重试"
                    updateState {
                        copy(
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            error = if (reset && records.isEmpty()) message else null,
                            loadMoreError = if (reset) null else message,
                        )
                    }
                    // A toast is shown only when a list is on screen or the user refreshed.
                    // Otherwise the blocking error already reports the failure.
                    if (currentState.records.isNotEmpty() || refresh) {
                        sendEffect(AbacusEffect.ShowToast(message))
                    }
                }
            }
        }
    }

    private fun add(purchasePrice: String, weight: String) {
        // Both inputs must parse as numbers before the request is sent. The original strings are
        // what get passed to the repository.
        if (purchasePrice.toDoubleOrNull() == null) {
            sendEffect(AbacusEffect.ShowToast("请填写买入金额"))
            return
        }
        if (weight.toDoubleOrNull() == null) {
            sendEffect(AbacusEffect.ShowToast("请填写克重"))
            return
        }
        launch {
            when (val result = repository.addRecord(purchasePrice, weight)) {
                is ApiResult.Success -> {
                    sendEffect(AbacusEffect.ShowToast("添加成功"))
                    // After a successful add, the list is reloaded from page 1 so the new record
                    // appears under the current filter.
                    fetchList(reset = true)
                }
                is ApiResult.Error -> sendEffect(AbacusEffect.ShowToast(result.message))
                is ApiResult.NetworkError -> sendEffect(AbacusEffect.ShowToast("网络异常，请稍后重试"))
                else -> Unit
            }
        }
    }

    private fun sell(id: Long, sellPrice: String) {
        if (sellPrice.toDoubleOrNull() == null) {
            sendEffect(AbacusEffect.ShowToast("请输入卖出价格"))
            return
        }
        launch {
            when (val result = repository.sellRecord(id, sellPrice)) {
                is ApiResult.Success -> {
                    sendEffect(AbacusEffect.ShowToast("卖出成功"))
                    fetchList(reset = true)
                }
                is ApiResult.Error -> sendEffect(AbacusEffect.ShowToast(result.message))
                is ApiResult.NetworkError -> sendEffect(AbacusEffect.ShowToast("网络异常，请稍后重试"))
                else -> Unit
            }
        }
    }

    private fun delete(id: Long) {
        launch {
            when (val result = repository.deleteRecord(id)) {
                is ApiResult.Success -> {
                    // The deleted record is removed locally, then the list is reloaded from page 1
                    // so later pages line up with the server again.
                    updateState { copy(records = records.filterNot { it.id == id }) }
                    sendEffect(AbacusEffect.ShowToast("删除成功"))
                    fetchList(reset = true)
                }
                is ApiResult.Error -> {
                    sendEffect(AbacusEffect.ShowToast(result.message))
                }
                is ApiResult.NetworkError -> sendEffect(AbacusEffect.ShowToast("删除失败"))
                else -> Unit
            }
        }
    }

    private companion object {
        /**
         * Number of records requested for each page.
         */
        const val PAGE_SIZE = 20
    }
}
