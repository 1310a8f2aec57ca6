/*
 * Serializable pre-order reply; orderNo falls back to null when the field is missing.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class RechargePreOrderResult(
    val orderNo: String? = null,
)
