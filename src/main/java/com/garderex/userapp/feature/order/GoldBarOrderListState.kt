/*
 * Holds the immutable UiState of a gold bar order list, with separate loading flags and errors for
 * first load, refresh and load-more.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GoldBarOrder

data class GoldBarOrderListState(
    val orders: List<GoldBarOrder> = emptyList(),
    val statusFilter: Int? = null,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = true
) : UiState
