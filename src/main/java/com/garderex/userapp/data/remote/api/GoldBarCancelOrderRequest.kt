/*
 * Holds only a Long id, serialized with kotlinx.serialization as a request body.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarCancelOrderRequest(
    val id: Long
)
