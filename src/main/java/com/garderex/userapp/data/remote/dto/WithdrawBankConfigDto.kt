/*
 * Holds minMoney and serviceCharge as nullable strings, which stay null when absent from the
 * payload.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawBankConfigDto(
    val minMoney: String? = null,
    val serviceCharge: String? = null
)
