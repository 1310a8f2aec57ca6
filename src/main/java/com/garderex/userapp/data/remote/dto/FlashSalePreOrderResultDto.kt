/*
 * Decodes a flash-sale pre-order response with kotlinx.serialization, keeping the pre-order number
 * in two properties: preOrderNo for the camelCase key and preOrderNoSnake for "pre_order_no".
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a response missing any key still decodes. Several String
 * fields go through FlexibleStringOrNullSerializer instead of the default String serializer.
 */
@Serializable
data class FlashSalePreOrderResultDto(
    val preOrderNo: String? = null,
    @SerialName("pre_order_no") val preOrderNoSnake: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class) val expireTimestamp: String? = null,
    val orderInfoVo: FlashSaleOrderInfoDto? = null,
    @Serializable(FlexibleStringOrNullSerializer::class) val auBalance: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class) val yuePayStatus: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class) val aliPayStatus: String? = null,
    val isCoupon: Boolean? = null,
    @Serializable(FlexibleStringOrNullSerializer::class) val storeSelfMention: String? = null,
)
