/*
 * Serializable payment confirmation naming the order number, with channel "alipay" unless given.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarPayConfirmRequestDto(
    val orderNo: String,
    val payChannel: String = "alipay",
)
