/*
 * Immutable UI state for the flash-sale screen, holding the groups, the selected tab, paging and
 * loading flags, the error text and the rules-dialog content.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.FlashSaleGroup

data class FlashSaleState(
    val groups: List<FlashSaleGroup> = emptyList(),
    val selectedIndex: Int = 0,
    val page: Int = 0,
    val hasMore: Boolean = true,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val rulesContent: String = "",
    val showRulesDialog: Boolean = false
) : UiState {
    /**
     * Uses getOrNull, so an empty groups list or a selectedIndex past the end, such as 0 with no
     * groups, gives null.
     */
    val selectedGroup: FlashSaleGroup?
        get() = groups.getOrNull(selectedIndex)
}
