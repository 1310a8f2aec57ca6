/*
 * Serializable, file-private request body that pairs an amount string with an integer metal type.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
internal data class BuyMetalRequest(
    val amount: String,
    val metalType: Int,
)
