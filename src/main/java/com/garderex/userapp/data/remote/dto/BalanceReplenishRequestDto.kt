/*
 * Holds the four required, non-null fields of a balance replenish request for encoding with
 * kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BalanceReplenishRequestDto(
    val clientRequestId: String,
    val lockOrderNo: String,
    val metalType: Int,
    val policySceneKey: String,
)
