/*
 * Immutable snapshot of the paged list: the orders, the status filter, separate flags and errors
 * for a reset and a load-more, and the last loaded page.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.FactoryCenterOrder

data class FactoryOrderListState(
    val orders: List<FactoryCenterOrder> = emptyList(),
    val statusFilter: Int = -1,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = true
) : UiState
