/*
 * Carries a required payment number and an optional checkout token.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing checkoutToken becomes null, but paymentNo must be present.
 */
@Serializable
data class GroupBuyV1YikeDto(
    val paymentNo: String,
    val checkoutToken: String? = null,
)
