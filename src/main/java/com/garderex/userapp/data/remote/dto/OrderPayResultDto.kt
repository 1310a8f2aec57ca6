/*
 * Models a payment order response whose fields may arrive under several names, including
 * snake_case keys mapped via SerialName; every field defaults to null so absent keys still
 * deserialize, and the resolvers merge the alternatives.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 支付下单返回结果，兼容多种字段名；resolve* 按顺序取第一个非空值。
 */
@Serializable
data class OrderPayResultDto(
    val orderNo: String? = null,
    @SerialName("order_no")
    val orderNoSnake: String? = null,
    val orderId: String? = null,
    val payType: String? = null,
    val orderInfo: String? = null,
    val orderString: String? = null,
    @SerialName("order_string")
    val orderStringSnake: String? = null,
    val payStr: String? = null,
    @SerialName("alipay_order_info")
    val alipayOrderInfo: String? = null,
    val alipayRequest: String? = null,
) {
    /**
     * If orderNo is null and order_no is set, order_no wins over orderId; all three null gives
     * null.
     */
    fun resolveOrderNo(): String? = orderNo ?: orderNoSnake ?: orderId

    /**
     * Precedence follows this chain: orderInfo wins over every alias, alipayRequest is used last,
     * and null results when none is set.
     */
    fun resolveOrderInfo(): String? =
        orderInfo ?: orderString ?: orderStringSnake ?: payStr ?: alipayOrderInfo ?: alipayRequest
}
