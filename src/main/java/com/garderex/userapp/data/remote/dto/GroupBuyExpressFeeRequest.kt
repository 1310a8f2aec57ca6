/*
 * Serializable request body for the express fee; none of its three fields has a default.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyExpressFeeRequest(
    val expressWay: Int,
    val addressId: Long,
    val pinkId: Long,
)
