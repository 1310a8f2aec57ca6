/*
 * Holds the flash-sale order screen state, with separate loading flags and error messages for the
 * first load, refresh and paging.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.FlashSaleOrder

/**
 * All fields are vals, so each change needs a new copy of the state.
 */
data class FlashSaleOrderState(
    val orders: List<FlashSaleOrder> = emptyList(),
    val selectedOrder: FlashSaleOrder? = null,
    val statusFilter: Int = -1,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = false
) : UiState
