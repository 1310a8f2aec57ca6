package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 购买 SVIP 请求体。
 *
 * @property price 价格（字符串）。
 * @property payType 支付方式。
 */
@Serializable
data class SvipPurchaseRequestDto(
    val price: String,
    val payType: String,
)
