/*
 * Holds a wallet's cash balance and per-metal weights, plus optional display strings keyed by the
 * same metal type.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight

data class WalletBalance(
    val cashBalance: Money,
    val metalBalances: Map<MetalType, Weight>,
    val metalDisplayGrams: Map<MetalType, String> = emptyMap()
)
