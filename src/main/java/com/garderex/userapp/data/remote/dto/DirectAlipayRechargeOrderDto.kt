/*
 * Carries the decoded reply for a direct Alipay recharge order: its identifiers, the amounts, the
 * Alipay request string and a paid flag.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Fields missing from the JSON take their defaults: empty strings, null amounts and paid false.
 */
@Serializable
data class DirectAlipayRechargeOrderDto(
    val orderNo: String = "",
    val merchantCode: String = "",
    @Serializable(with = FlexibleStringOrNullSerializer::class) val principalAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val serviceFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val payAmount: String? = null,
    val alipayRequest: String = "",
    val paid: Boolean = false
)
