/*
 * Request body pairing a client request id with the price as text.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DirectAlipayRechargeRequest(
    val clientRequestId: String,
    val price: String
)
