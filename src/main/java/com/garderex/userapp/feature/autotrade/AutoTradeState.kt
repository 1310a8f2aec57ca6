/*
 * Holds the auto-trade screen's immutable UI state: the alert list, the chosen tab, metal and
 * direction, the typed price, and the loading, refreshing, creating and error flags.
 */
package com.garderex.userapp.feature.autotrade

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.AlertDirection
import com.garderex.userapp.domain.model.GoldAlert
import com.garderex.userapp.domain.model.MetalType

data class AutoTradeState(
    val alerts: List<GoldAlert> = emptyList(),
    val selectedTab: AutoTradeTab = AutoTradeTab.SETTING,
    val selectedMetal: MetalType = MetalType.GOLD,
    val targetPriceInput: String = "",
    val selectedDirection: AlertDirection = AlertDirection.ABOVE,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isCreating: Boolean = false,
    val error: String? = null,
) : UiState
