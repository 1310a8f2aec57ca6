/*
 * Holds the auto-sell screen's state and derives three values from metalIndex: the numeric metal
 * type, the active tab's balance and its display label. Separate flags and error fields keep first
 * load, refresh and pagination apart.
 */
package com.garderex.userapp.feature.autosell

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.AutomatedBalance
import com.garderex.userapp.domain.model.AutomatedOrder

/**
 * 自动提金页面的完整界面状态。
 */
data class AutoSellState(
    val balance: AutomatedBalance? = null, // Current per-metal balance snapshot.
    val metalIndex: Int = 0, // 0 gold, 1 pt, 2 ag.
    val orders: List<AutomatedOrder> = emptyList(), // Order list for current metal.
    val loading: Boolean = false, // First screen loading flag.
    val refreshing: Boolean = false, // Pull-to-refresh flag.
    val page: Int = 0, // Current page index.
    val hasMore: Boolean = true, // Whether more pages can be loaded.
    val loadingMore: Boolean = false, // Whether pagination request is in progress.
    val error: String? = null, // First screen error message.
    val loadMoreError: String? = null, // Pagination error message.
) : UiState {
    /**
     * Shifts the zero-based tab index to one-based, so index 2 gives type 3.
     */
    val metalType: Int
        get() = metalIndex + 1 // 1 gold, 2 pt, 3 ag.

    /**
     * Falls back to 0.0 while no balance is loaded, and any index other than 0 or 1 reads
     * agWeight.
     */
    val currentBalance: Double
        get() = when (metalIndex) {
            0 -> balance?.goldWeight ?: 0.0
            1 -> balance?.ptWeight ?: 0.0
            else -> balance?.agWeight ?: 0.0
        } // Balance shown by the active tab.

    /**
     * As in currentBalance, any index outside 0 and 1 falls through to the last label.
     */
    val metalName: String
        get() = when (metalIndex) {
            0 -> "黄金"
            1 -> "铂金"
            else -> "白银"
        } // Human-readable metal label.
}
