/*
 * A material fee breakdown: plate weight and fee, bar lines and an optional service fee.
 */
package com.garderex.userapp.domain.model

data class MaterialFeeDetails(
    val plateWeight: String,
    val plateFeePerGram: String,
    val barItems: List<MaterialFeeBar>,
    val serviceFee: String = "",
)
