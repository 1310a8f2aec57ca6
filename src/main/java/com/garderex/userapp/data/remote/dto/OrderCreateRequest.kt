/*
 * Serializable order-creation body: only cartIds and addressId must be supplied; the other fields
 * default to no coupon, a new order, alipay and no mark.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderCreateRequest(
    val cartIds: String,
    val addressId: Long,
    val couponId: Long? = null,
    @SerialName("isNew")
    val isNew: Boolean = true,
    val payChannel: String = "alipay",
    val mark: String? = null
)
