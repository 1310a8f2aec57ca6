/*
 * Carries the reservation inputs; bars maps Long keys to Int values, and expected fee details
 * default to null.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.MaterialFeeDetails

data class PendingMaterialReservation(
    val metalType: Int,
    val weight: Double,
    val remark: String,
    val bars: Map<Long, Int>,
    val expectedFeeDetails: MaterialFeeDetails? = null,
)
