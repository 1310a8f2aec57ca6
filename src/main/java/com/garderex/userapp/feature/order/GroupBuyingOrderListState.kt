/*
 * Holds the group-buying order list screen: the loaded orders, the status filter, separate flags
 * and errors for first load, refresh and paging, and the page position.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GroupBuyingCenterOrder

data class GroupBuyingOrderListState(
    val orders: List<GroupBuyingCenterOrder> = emptyList(),
    val statusFilter: Int? = null,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = true,
) : UiState
