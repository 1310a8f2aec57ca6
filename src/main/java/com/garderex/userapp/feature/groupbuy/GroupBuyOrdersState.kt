/*
 * Immutable state of the order list: orders, status filter and keyword, paging, and separate flags
 * and errors for first load, refresh and load-more.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GroupBuyOrder

data class GroupBuyOrdersState(
    val orders: List<GroupBuyOrder> = emptyList(),
    val status: Int? = null,
    val keyword: String = "",
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
) : UiState
