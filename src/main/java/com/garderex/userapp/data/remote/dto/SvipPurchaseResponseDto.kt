package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 购买 SVIP 响应 `data`。
 *
 * @property status 状态。
 * @property payType 使用的支付类型。
 * @property orderNo 订单编号。
 * @property alipayRequest 支付宝支付请求。
 * @property actualPayAmount 实际应付金额。
 */
@Serializable
data class SvipPurchaseResponseDto(
    val status: Boolean? = null,
    val payType: String? = null,
    val orderNo: String? = null,
    val alipayRequest: String? = null,
    val actualPayAmount: String? = null,
)
