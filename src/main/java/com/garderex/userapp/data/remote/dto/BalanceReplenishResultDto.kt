/*
 * Holds the replenish result status, which becomes null when decoded input leaves that field out.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BalanceReplenishResultDto(
    val replenishResultStatus: String? = null,
)
