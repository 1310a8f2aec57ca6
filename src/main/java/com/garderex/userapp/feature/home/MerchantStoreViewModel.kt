/*
 * Drives a merchant store screen. UI events are routed through handleEvent into fetching merchant
 * info and paged product lists. Each result either becomes a new MerchantStoreState copy or is
 * sent out as a toast effect. The loaded flag, productsJob and requestId are shared by every
 * product fetch, so only the newest request can write its page into state. Refresh and LoadMore
 * are guarded by the loading flags in the current state.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.HomeRepository
import kotlinx.coroutines.Job

class MerchantStoreViewModel(
    private val merchantId: Long,
    private val repository: HomeRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<MerchantStoreState, MerchantStoreEvent, MerchantStoreEffect>(
    initialState = MerchantStoreState(),
    dispatchers = dispatchers
) {
    /**
     * Set once by load, so repeated Load events do nothing; refresh does not consult it.
     */
    private var loaded = false
    private var productsJob: Job? = null
    /**
     * Incremented for every product fetch; a successful response is applied only while its
     * captured id still equals this value.
     */
    private var requestId = 0L

    override fun handleEvent(event: MerchantStoreEvent) {
        when (event) {
            MerchantStoreEvent.Load -> load()
            MerchantStoreEvent.Refresh -> refresh()
            MerchantStoreEvent.LoadMore -> loadMore()
            is MerchantStoreEvent.SelectSort -> selectSort(event.sort)
        }
    }

    private fun selectSort(sort: MerchantProductSort) {
        // Choosing PRICE_ASC toggles the direction: it becomes PRICE_DESC if ascending is already
        // selected, otherwise PRICE_ASC; other sorts pass through unchanged. This method only
        // updates state and starts no fetch.
        val resolvedSort = if (sort == MerchantProductSort.PRICE_ASC) {
            if (currentState.selectedSort == MerchantProductSort.PRICE_ASC) {
                MerchantProductSort.PRICE_DESC
            } else {
                MerchantProductSort.PRICE_ASC
            }
        } else {
            sort
        }
        updateState { copy(selectedSort = resolvedSort) }
    }

    private fun load() {
        // With a non-positive merchantId, Load never fetches anything.
        if (loaded || merchantId <= 0) return
        loaded = true
        loadMerchantInfo()
        fetchProducts(page = 1, reset = true)
    }

    private fun refresh() {
        val state = currentState
        // Refresh is not blocked by isLoading, so it can supersede the initial load; fetchProducts
        // cancels that earlier job.
        if (state.isRefreshing || state.isLoadingMore) return
        loadMerchantInfo()
        fetchProducts(page = 1, reset = true, refreshing = true)
    }

    private fun loadMore() {
        val state = currentState
        // Requests the next page after the last one applied; for example, state.page 2 with
        // hasMore true requests page 3.
        if (state.isLoading || state.isRefreshing || state.isLoadingMore || !state.hasMore) return
        fetchProducts(page = state.page + 1, reset = false)
    }

    private fun loadMerchantInfo() {
        launch {
            when (val result = repository.getMerchantStoreInfo(merchantId)) {
                is ApiResult.Success -> updateState { copy(merchantInfo = result.data) }
                is ApiResult.Error -> sendEffect(MerchantStoreEffect.ShowToast(result.message))
                else -> sendEffect(MerchantStoreEffect.ShowToast("商家信息加载失败"))
            }
        }
    }

    private fun fetchProducts(page: Int, reset: Boolean, refreshing: Boolean = false) {
        // The counter is bumped before the old job is cancelled, so a response that has already
        // returned but not yet been applied fails the id check and is dropped.
        val currentRequestId = ++requestId
        productsJob?.cancel()
        updateState {
            when {
                // refreshing is checked before reset because refresh passes both as true; in that
                // case only isRefreshing is raised.
                refreshing -> copy(isRefreshing = true, isLoadingMore = false, error = null)
                reset -> copy(isLoading = true, isLoadingMore = false, error = null)
                else -> copy(isLoadingMore = true, error = null)
            }
        }
        productsJob = launch {
            when (val result = repository.getMerchantProducts(merchantId, page, PAGE_SIZE)) {
                is ApiResult.Success -> {
                    // Drop results from a request that has since been superseded
                    if (currentRequestId != requestId) return@launch
                    updateState {
                        copy(
                            products = if (reset) {
                                result.data
                            } else {
                                (products + result.data).distinctBy { it.id }
                            },
                            page = page,
                            hasMore = result.data.size >= PAGE_SIZE,
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            error = null
                        )
                    }
                }
                is ApiResult.Error -> if (currentRequestId == requestId) finishWithError(result.message)
                is ApiResult.NetworkError -> if (currentRequestId == requestId) finishWithError("网络异常，请稍后重试")
                else -> if (currentRequestId == requestId) finishWithError("加载失败")
            }
        }
    }

    /**
     * Clears every loading flag. The message is stored as error only when no products are shown;
     * otherwise the user sees just the toast.
     */
    private fun finishWithError(message: String) {
        updateState {
            copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                error = if (products.isEmpty()) message else null
            )
        }
        sendEffect(MerchantStoreEffect.ShowToast(message))
    }

    override fun onCleared() {
        productsJob?.cancel()
        super.onCleared()
    }

    private companion object {
        const val PAGE_SIZE = 10
    }
}
