/*
 * Bundles a sale's metal type, weight text and expected Money amount.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.domain.model.MetalType

data class PendingMaterialSale(
    val metalType: MetalType,
    val weight: String,
    val expectedAmount: Money,
)
