/*
 * Keeps the order list in a StateFlow, where select resets it for a type and loads, and loadMore
 * appends the next page. A revision counter bumped on each select is captured before the
 * repository call, and results from an older revision are discarded.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.CustomerBusinessRepository
import com.garderex.userapp.domain.repository.CustomerOrderType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Loads customer orders page by page; responses that arrive after a newer selection are dropped. */
class CustomerOrdersController(private val repository: CustomerBusinessRepository) {
    private val mutable = MutableStateFlow(CustomerOrdersState())
    val state: StateFlow<CustomerOrdersState> = mutable.asStateFlow()
    private var revision = 0L

    suspend fun select(type: CustomerOrderType) {
        revision++
        mutable.value = CustomerOrdersState(type = type)
        loadMore()
    }

    suspend fun loadMore() {
        val start = mutable.value
        // Calls made while a load is running or after the last page return at once, so repeated
        // triggers collapse into one request.
        if (start.loading || !start.more) return
        val generation = revision
        mutable.value = start.copy(loading = true, error = null)
        val result = repository.orders(start.type, start.page + 1)
        // For example, when select(B) runs while A's page is pending, revision moves from 1 to 2
        // and A's result is dropped.
        if (generation != revision) return
        // The new state is built from the pre-load snapshot. Merged items keep the first copy of
        // each id, and on failure the page stays unchanged, so a retry requests the same page.
        mutable.value = when (result) {
            is ApiResult.Success -> start.copy(
                items = (start.items + result.data.items).distinctBy { it.id },
                page = start.page + 1,
                more = result.data.hasMore,
                loading = false, error = null
            )
            else -> start.copy(loading = false, error = "订单加载失败，请重试")
        }
    }
}
