/*
 * Describes the serializable request for creating a mall order: buyer contact, address, coupon,
 * payment and shipping choices, and optional live-room context.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Callers must always supply payType and preOrderNo, since they have no defaults; every other
 * field falls back to its default.
 */
@Serializable
data class MallOrderCreateRequest(
    val mallType: Int = 0,
    val realName: String = "",
    val phone: String = "",
    val addressId: Long? = null,
    val couponId: Long = 0,
    val payType: String,
    val useIntegral: Boolean = false,
    val preOrderNo: String,
    val mark: String = "",
    val shippingType: Int = 1,
    val payChannel: String = "appAliPay",
    val liveRoomId: Long? = null,
    val liveSessionId: Long? = null,
    val shippingOptionsVersion: Int? = null,
    val expressType: Int? = null,
)
