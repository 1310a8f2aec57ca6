/*
 * Holds the withdraw screen's immutable UI state: loaded orders, the metal, weight text and
 * fulfillment choice being entered, and loading, creating and error flags.
 */
package com.garderex.userapp.feature.withdraw

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.FulfillmentType
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.WithdrawOrder

/**
 * The defaults give an idle, empty form with gold and delivery preselected.
 */
data class WithdrawState(
    val orders: List<WithdrawOrder> = emptyList(),
    val selectedMetal: MetalType = MetalType.GOLD,
    val inputWeight: String = "",
    val fulfillmentType: FulfillmentType = FulfillmentType.DELIVERY,
    val isCreating: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
) : UiState
