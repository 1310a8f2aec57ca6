/*
 * Serializable request body that carries a promoter withdrawal amount as a Double.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class PromoterWithdrawRequest(
    val amount: Double
)
