/*
 * Serializable gold balance detail record whose fields all default to null, so absent keys still
 * decode.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBalanceDetailDto(
    val id: Long? = null,
    val type: Int? = null,
    val userEstimatedWeight: Double? = null,
    val discountedWeight: Double? = null,
    val purity: Double? = null
)
