/*
 * Describes a lock-price order decoded with kotlinx.serialization. Several fields have a camelCase
 * property and a separate snake_case twin, and every property has a default, so a missing key
 * never fails decoding.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each camelCase field falls back to zero, empty or "LOCKED", while its snake_case twin stays null
 * when absent. Nothing here picks between the two, so callers must check both.
 */
@Serializable
data class LockPriceOrderDto(
    val id: Long = 0,
    val orderNo: String = "",
    @SerialName("order_no") val orderNoSnake: String? = null,
    val lockOrderNo: String? = null,
    val metalCode: Int = 0,
    val metalType: Int? = null,
    val lockedPriceFen: Long = 0L,
    @SerialName("locked_price_fen") val lockedPriceFenSnake: Long? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val totalAmount: String? = null,
    val weightCentigram: Long = 0L,
    @SerialName("weight_centigram") val weightCentigramSnake: Long? = null,
    val weight: Double? = null,
    val status: String = "LOCKED",
    val createdAtMs: Long = 0L,
    @SerialName("created_at_ms") val createdAtMsSnake: Long? = null,
    val expiryAtMs: Long? = null,
    @SerialName("expiry_at_ms") val expiryAtMsSnake: Long? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val expireTime: String? = null,
)
