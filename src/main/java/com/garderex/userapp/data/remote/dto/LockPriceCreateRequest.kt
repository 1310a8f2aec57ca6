/*
 * Serializable request body with metal type, integer weight and accumulate type, defaulting to
 * zero.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LockPriceCreateRequest(
    val metalType: Int,
    val weight: Int,
    val accumulateType: Int = 0,
)
