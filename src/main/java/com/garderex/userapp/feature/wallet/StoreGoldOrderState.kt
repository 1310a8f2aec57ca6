/*
 * State of the postal deposit order list: the status tabs and the selected one, the loaded
 * orders and paging, the loading flags, the full-page and append errors, and the order whose
 * payment is being refreshed.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.PostalDepositOrder

/** A status tab: its label and the status filter it sends (blank for all). */
data class StoreGoldOrderTab(val name: String, val status: String)

data class StoreGoldOrderState(
    val tabs: List<StoreGoldOrderTab> = defaultTabs,
    val selectedTabIndex: Int = 0,
    val orders: List<PostalDepositOrder> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = true,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val appendError: String? = null,
    val refreshingOrderNo: String? = null,
) : UiState
