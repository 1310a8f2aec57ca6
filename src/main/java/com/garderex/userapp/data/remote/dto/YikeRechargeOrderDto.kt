/*
 * Holds a recharge payment order decoded by kotlinx.serialization, with its checkout token,
 * payment status and credit status.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from the payload decode as null rather than
 * failing; principalAmount is read through FlexibleStringOrNullSerializer instead of the default
 * String decoder.
 */
@Serializable
data class YikeRechargeOrderDto(
    val paymentNo: String? = null,
    val rechargeOrderNo: String? = null,
    val checkoutToken: String? = null,
    val checkoutTokenExpiresAt: String? = null,
    val appType: String? = null,
    val paymentMethod: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val principalAmount: String? = null,
    val paymentStatus: String? = null,
    val credited: Boolean? = null,
    val creditStatus: String? = null,
)
