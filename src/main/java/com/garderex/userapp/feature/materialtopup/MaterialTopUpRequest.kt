/*
 * Top-up order parameters; unitWeightText defaults to the Double's toString form.
 */
package com.garderex.userapp.feature.materialtopup

data class MaterialTopUpRequest(
    val metalType: Int,
    val unitWeightGrams: Double,
    val quantity: Int,
    val unitWeightText: String = unitWeightGrams.toString(),
)
