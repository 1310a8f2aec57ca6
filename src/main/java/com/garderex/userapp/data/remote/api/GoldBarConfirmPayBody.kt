/*
 * Serializable payment body pairing an order number with a payType that defaults to "transfer".
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
internal data class GoldBarConfirmPayBody(
    val orderNo: String,
    val payType: String = "transfer",
)
