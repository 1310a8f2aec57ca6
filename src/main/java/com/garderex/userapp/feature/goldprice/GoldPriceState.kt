package com.garderex.userapp.feature.goldprice

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GoldPrice
import com.garderex.userapp.domain.model.MetalType

/**
 * State of the gold price screen.
 *
 * @property selectedMetal The metal whose price is shown.
 * @property price The current price of [selectedMetal], or `null` until one
 *   is available.
 * @property isStale true when the held price is flagged stale.
 * @property lastUpdateLabel A relative "last updated" label built from
 *   [GoldPrice.serverTimestampMs], or `null` when no price is held.
 */
data class GoldPriceState(
    val selectedMetal: MetalType = MetalType.GOLD,
    val price: GoldPrice? = null,
    val isStale: Boolean = false,
    val lastUpdateLabel: String? = null,
) : UiState
