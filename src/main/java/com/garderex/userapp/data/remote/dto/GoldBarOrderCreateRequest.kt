/*
 * Serializable payload holding one required pre-order number, which has no default.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarOrderCreateRequest(
    val preOrderNo: String,
)
