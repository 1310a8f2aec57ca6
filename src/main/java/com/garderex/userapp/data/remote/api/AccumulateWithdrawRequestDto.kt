/*
 * Serializable request body carrying an integer accumulate type and a withdrawal amount held as
 * text.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class AccumulateWithdrawRequestDto(
    val accumulateType: Int,
    val withdrawAmount: String,
)
