/*
 * Drives a paged group-buying order list. Events go through handleEvent into fetch, which sets the
 * loading flags and calls the repository on the io dispatcher. A returned page is merged into
 * state, and failures go through fail. A revision counter and the captured status filter decide
 * whether a response still applies. Reset fetches cancel the previous job, while append fetches
 * reuse the current revision.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.OrderCenterRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * 拼团订单中心，列表用简单分页协议支撑上拉加载。
 */
class GroupBuyingOrderListViewModel(
    private val repository: OrderCenterRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<GroupBuyingOrderListState, GroupBuyingOrderListEvent, GroupBuyingOrderListEffect>(
    GroupBuyingOrderListState(),
    dispatchers,
) {
    /**
     * Only the first Load starts a fetch; Refresh reloads whether or not this is set.
     */
    private var loaded = false
    private var fetchJob: Job? = null
    // 旧请求回调无法强制取消，revision 用来丢弃结构化取消之前就已经拿到结果的数据。
    private var fetchRevision = 0L

    override fun handleEvent(event: GroupBuyingOrderListEvent) {
        when (event) {
            GroupBuyingOrderListEvent.Load -> if (!loaded) {
                loaded = true
                fetch(reset = true)
            }

            GroupBuyingOrderListEvent.Refresh -> fetch(reset = true)
            is GroupBuyingOrderListEvent.Filter -> {
                // Choosing the active filter again does nothing. Orders are cleared before
                // fetching, so the fetch sees an empty list and shows full-screen loading instead
                // of a refresh.
                if (event.status != currentState.statusFilter) {
                    updateState {
                        copy(
                            orders = emptyList(),
                            statusFilter = event.status,
                            error = null,
                            loadMoreError = null,
                            page = 1,
                            hasMore = true,
                        )
                    }
                    fetch(reset = true)
                }
            }

            GroupBuyingOrderListEvent.LoadMore -> if (currentState.canLoadMore()) fetch(reset = false)
        }
    }

    private fun fetch(reset: Boolean) {
        val nextPage = if (reset) 1 else currentState.page + 1
        val status = currentState.statusFilter
        // 切换 Tab 时旧请求的返回不能覆盖用户选择的新筛选条件。
        val token = if (reset) ++fetchRevision else fetchRevision
        // When orders are already on screen, a reset keeps them visible and sets isRefreshing
        // rather than isLoading.
        val deferredRefresh = reset && currentState.orders.isNotEmpty()
        if (reset) fetchJob?.cancel()
        updateState {
            copy(
                loading = reset && !deferredRefresh,
                refreshing = deferredRefresh,
                loadingMore = !reset,
                error = if (reset) null else error,
                loadMoreError = null,
            )
        }
        fetchJob = launch(dispatchers.io) {
            val result = repository.getGroupBuyingOrderPage(nextPage, limit = 20, status = status)
            withContext(dispatchers.main) { when (result) {
                is ApiResult.Success -> if (isCurrent(token, status)) {
                    updateState {
                        // distinctBy keeps the first occurrence of each id. For example, if held
                        // ids 1–20 are followed by a page with ids 20–39, the result is 39 orders.
                        val source = if (reset) result.data.items else orders + result.data.items
                        copy(
                            loading = false,
                            refreshing = false,
                            loadingMore = false,
                            error = null,
                            loadMoreError = null,
                            page = nextPage,
                            hasMore = result.data.hasMore,
                            orders = source.distinctBy { it.id },
                        )
                    }
                }

                is ApiResult.Error -> if (isCurrent(token, status)) fail(reset, result.message)
                is ApiResult.NetworkError -> if (isCurrent(token, status)) fail(reset, "网络异常，请稍后重试")
                else -> if (isCurrent(token, status)) fail(reset, "加载失败")
            } }
        }
    }

    /**
     * Both the revision and the filter must match before a response may touch state.
     */
    private fun isCurrent(revision: Long, status: Int?): Boolean =
        revision == fetchRevision && status == currentState.statusFilter

    /**
     * A reset failure sets error and clears loadMoreError. An append failure keeps any earlier
     * error and sets loadMoreError, so the loaded list stays.
     */
    private fun fail(reset: Boolean, message: String) {
        updateState {
            copy(
                loading = false,
                refreshing = false,
                loadingMore = false,
                error = if (reset) message else error,
                loadMoreError = if (reset) null else message,
            )
        }
        sendEffect(GroupBuyingOrderListEffect.ShowToast(message))
    }

    companion object {
        /**
         * Any code other than 1–6 maps to the unknown label.
         */
        fun statusText(status: Int): String = when (status) {
            1 -> "待成团"
            2 -> "已完成"
            3 -> "已超时"
            4 -> "待确认"
            5 -> "待发货"
            6 -> "已成团"
            else -> "未知"
        }
    }
}
