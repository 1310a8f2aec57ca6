/*
 * Drives the flash-sale screen. Events from handleEvent start paged loads of all product groups on
 * the IO dispatcher. Each result either replaces the whole group list or appends one more page to
 * the selected group. A request id goes up on every load and every tab switch, so late results
 * from cancelled or superseded requests are dropped. Per-group page and has-more maps, rebuilt on
 * every reset, let a tab switch restore the chosen group's paging before it reloads.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.FlashSaleGroup
import com.garderex.userapp.domain.repository.FlashSaleRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class FlashSaleViewModel(
    private val repository: FlashSaleRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<FlashSaleState, FlashSaleEvent, FlashSaleEffect>(
    initialState = FlashSaleState(),
    dispatchers = dispatchers
) {
    /**
     * Only the latest load coroutine is kept; starting a load, switching tabs or clearing the view
     * model cancels it.
     */
    private var loadJob: Job? = null
    /**
     * Each request captures this value, and a result is applied only if it still matches, so a
     * newer load or a tab switch makes older results stale.
     */
    private var loadRequestId = 0L
    /**
     * Keyed by stableKey. Every reset clears it and sets each group to page 1; an append then
     * updates only the selected group's entry.
     */
    private val loadedPageByGroup = LinkedHashMap<String, Int>()
    private val hasMoreByGroup = LinkedHashMap<String, Boolean>()

    /**
     * DEFAULT moves the selection to the first non-history group. REFRESH keeps a non-history
     * selection. KEEP_EXACT keeps the previous group even when it is a history group.
     */
    private enum class SelectionPolicy { DEFAULT, REFRESH, KEEP_EXACT }

    override fun handleEvent(event: FlashSaleEvent) {
        when (event) {
            // The first load is skipped once groups exist, so coming back to the screen does not
            // fetch again.
            FlashSaleEvent.Load -> if (currentState.groups.isEmpty()) load(reset = true, refreshing = false, selectionPolicy = SelectionPolicy.DEFAULT)
            FlashSaleEvent.Refresh -> load(reset = true, refreshing = true, selectionPolicy = SelectionPolicy.REFRESH)
            FlashSaleEvent.LoadMore -> loadMore()
            is FlashSaleEvent.SelectTab -> selectTab(event.index)
            is FlashSaleEvent.OpenDetail -> sendEffect(FlashSaleEffect.NavigateToDetail(event.productId))
            FlashSaleEvent.ShowRules -> updateState { it.copy(showRulesDialog = true) }
            FlashSaleEvent.HideRules -> updateState { it.copy(showRulesDialog = false) }
            FlashSaleEvent.NavigateToOrders -> sendEffect(FlashSaleEffect.NavigateToOrderList)
        }
    }

    private fun loadMore() {
        val current = currentState
        // Stops stacked requests, paging past the last page, and paging with no tab selected.
        if (current.isLoading || current.isRefreshing || current.isLoadingMore || !current.hasMore || current.selectedGroup == null) return
        load(reset = false, refreshing = false, selectionPolicy = SelectionPolicy.KEEP_EXACT)
    }

    private fun load(
        reset: Boolean,
        refreshing: Boolean,
        selectionPolicy: SelectionPolicy
    ) {
        // Captured before the request starts: appended products go only to this group, and a reset
        // tries to select it again.
        val lockedGroup = currentState.selectedGroup
        // Only one load runs at a time, so a Refresh that arrives mid-load is dropped, not queued.
        if (currentState.isLoading || currentState.isRefreshing || currentState.isLoadingMore) return
        // For example, with state page 2 a load-more asks for page 3, while any reset asks for
        // page 1.
        val nextPage = if (reset) 1 else currentState.page + 1
        val requestId = ++loadRequestId
        loadJob?.cancel()
        updateState {
            when {
                refreshing -> it.copy(isRefreshing = true, error = null)
                reset -> it.copy(isLoading = true, error = null)
                else -> it.copy(isLoadingMore = true, error = null)
            }
        }
        loadJob = launch {
            // Results of superseded requests are dropped
            when (val result = withContext(dispatchers.io) { repository.getProductGroups(page = nextPage, limit = PAGE_SIZE) }) {
                is ApiResult.Success -> {
                    if (requestId != loadRequestId) return@launch
                    applyPage(
                        incomingGroups = result.data,
                        page = nextPage,
                        reset = reset,
                        targetGroup = lockedGroup,
                        selectionPolicy = selectionPolicy
                    )
                }
                is ApiResult.Error -> if (requestId == loadRequestId) finishLoadError(result.message)
                is ApiResult.NetworkError -> if (requestId == loadRequestId) finishLoadError("网络连接失败，请稍后重试")
                else -> if (requestId == loadRequestId) finishLoadError("加载失败")
            }
        }
    }

    private fun finishLoadError(message: String) {
        // The inline error shows only when nothing is on screen. Otherwise existing groups stay
        // visible and the message is sent as a one-shot effect.
        updateState { current ->
            current.copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                error = if (current.groups.isEmpty()) message else null
            )
        }
        if (currentState.groups.isNotEmpty()) sendEffect(FlashSaleEffect.ShowError(message))
    }

    private fun selectTab(index: Int) {
        // An out-of-range index or the tab already selected is ignored.
        if (index !in currentState.groups.indices || index == currentState.selectedIndex) return
        val selectedKey = currentState.groups[index].stableKey
        // Bumping the id makes any in-flight result stale, and clearing the busy flags lets the
        // following load pass its guard.
        loadRequestId += 1
        loadJob?.cancel()
        updateState { current ->
            current.copy(
                selectedIndex = index,
                page = loadedPageByGroup[selectedKey] ?: 1,
                hasMore = hasMoreByGroup[selectedKey] ?: true,
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                error = null
            )
        }
        // Reloads page 1 of every group and keeps the newly chosen tab selected, even a history
        // tab.
        load(reset = true, refreshing = false, selectionPolicy = SelectionPolicy.KEEP_EXACT)
    }

    private fun applyPage(
        incomingGroups: List<FlashSaleGroup>,
        page: Int,
        reset: Boolean,
        targetGroup: FlashSaleGroup?,
        selectionPolicy: SelectionPolicy
    ) {
        if (reset) {
            // Finds, in the new list, the group that was selected when the request began, subject
            // to the policy.
            val nextIndex = resolveFlashSaleGroupIndex(
                groups = incomingGroups,
                preferredKey = targetGroup?.stableKey,
                preferredGroup = targetGroup,
                keepHistory = selectionPolicy == SelectionPolicy.KEEP_EXACT,
                preserveNonHistory = selectionPolicy != SelectionPolicy.DEFAULT
            )
            // All paging memory is reset because the reply replaced every group with its first
            // page.
            loadedPageByGroup.clear()
            hasMoreByGroup.clear()
            incomingGroups.forEach { group ->
                loadedPageByGroup[group.stableKey] = 1
                hasMoreByGroup[group.stableKey] = groupHasMore(group)
            }
            updateState { current ->
                val selectedKey = incomingGroups.getOrNull(nextIndex)?.stableKey
                current.copy(
                    groups = incomingGroups,
                    selectedIndex = nextIndex,
                    page = 1,
                    hasMore = selectedKey?.let { hasMoreByGroup[it] } ?: false,
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    error = null
                )
            }
            return
        }

        val selectedGroup = currentState.selectedGroup
        // Appends only if the selected tab still matches the one the request was made for;
        // otherwise the page is dropped.
        if (targetGroup == null || selectedGroup == null || !isSameFlashSaleGroup(selectedGroup, targetGroup)) return
        val targetIndex = currentState.groups.indexOfFirst { isSameFlashSaleGroup(it, targetGroup) }
        if (targetIndex < 0) return
        val currentGroup = currentState.groups[targetIndex]
        val currentKey = currentGroup.stableKey
        val incomingGroup = incomingGroups.firstOrNull { incoming ->
            isSameFlashSaleGroup(incoming, currentGroup)
        }
        val incoming = incomingGroup?.products.orEmpty()
        // Products already shown come first, and new ones whose id is already present are removed,
        // so overlapping pages do not repeat items.
        val merged = (currentGroup.products + incoming).distinctBy { it.id }
        val updatedCurrent = currentGroup.copy(products = merged, totalCount = incomingGroup?.totalCount ?: currentGroup.totalCount)
        val updatedGroups = currentState.groups.toMutableList().also { it[targetIndex] = updatedCurrent }
        loadedPageByGroup[currentKey] = page
        // With a positive total the count decides: 40 shown of 45 means more. Without a total, a
        // full page of 20 new items means more.
        val hasMore = incomingGroup?.totalCount?.takeIf { it > 0 }?.let { updatedCurrent.products.size < it } ?: (incoming.size >= PAGE_SIZE)
        hasMoreByGroup[currentKey] = hasMore
        updateState { current ->
            current.copy(groups = updatedGroups, page = page, hasMore = hasMoreByGroup[currentKey] ?: false, isLoading = false, isRefreshing = false, isLoadingMore = false, error = null)
        }
    }

    /**
     * Stops any running load before the base class finishes clearing.
     */
    override fun onCleared() {
        loadJob?.cancel()
        super.onCleared()
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
