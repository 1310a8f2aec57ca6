/*
 * Holds the order options sent together with a pre-order number, and is serialized with
 * kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only preOrderNo must be given; the nullable fields default to null, and the others default to
 * fixed values such as shippingType 1.
 */
@Serializable
data class OrderComputeRequest(
    val mallType: Int = 0,
    val addressId: Long? = null,
    val useIntegral: Boolean = false,
    val couponId: Long? = null,
    val shippingType: Int = 1,
    val preOrderNo: String,
    val goldNum: Int? = null,
    val shippingOptionsVersion: Int? = null,
    val expressType: Int? = null,
)
