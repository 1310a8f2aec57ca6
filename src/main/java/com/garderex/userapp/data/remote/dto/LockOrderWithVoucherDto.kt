/*
 * Holds a locked order and its voucher state, decoded from JSON that may spell the order number
 * and voucher status in camelCase or snake_case.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each spelling fills its own field, so readers must check both; defaults let absent keys decode.
 */
@Serializable
data class LockOrderWithVoucherDto(
    val id: Long = 0,
    val orderNo: String = "",
    @SerialName("order_no") val orderNoSnake: String? = null,
    val metalCode: Int = 1,
    val status: String = "",
    val voucherStatus: String? = null,
    @SerialName("voucher_status") val voucherStatusSnake: String? = null
)
