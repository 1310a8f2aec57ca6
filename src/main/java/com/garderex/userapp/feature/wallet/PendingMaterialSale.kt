/*
 * Bundles a sale's metal type, weight text and expected Money amount; only code inside the class
 * may call its constructor.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.domain.model.MetalType

internal data class PendingMaterialSale private constructor(
    val metalType: MetalType,
    val weight: String,
    val expectedAmount: Money,
)
