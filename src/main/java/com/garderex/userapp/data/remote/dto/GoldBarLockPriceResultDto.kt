/*
 * Serializable holder for an optional order number that defaults to null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarLockPriceResultDto(
    val orderNo: String? = null,
)
