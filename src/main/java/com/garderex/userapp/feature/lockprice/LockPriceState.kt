/*
 * Immutable screen state for the lock-price feature, holding the order list, the latest metal
 * price, loading and refresh flags, and the user's metal choice and weight entry.
 */
package com.garderex.userapp.feature.lockprice

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GoldPrice
import com.garderex.userapp.domain.model.LockPriceOrder
import com.garderex.userapp.domain.model.MetalType

data class LockPriceState(
    val orders: List<LockPriceOrder> = emptyList(),
    val currentPrice: GoldPrice? = null,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val selectedMetal: MetalType = MetalType.GOLD,
    val inputWeight: String = "",
    val isCreating: Boolean = false
) : UiState
