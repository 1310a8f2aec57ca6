/*
 * Describes one order as it arrives from the remote API, for kotlinx.serialization to decode. The
 * class only holds data; picking among its overlapping fields is left to whatever code reads it.
 * Several values can arrive under a camelCase key or a snake_case key, and each key form fills its
 * own property. Line items can come under any of four list keys, each kept separately. The
 * merchant is decoded into a nested OrderMerchantDto.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to 0, null or an empty list instead of
 * failing. For example, a body with only "order_no" leaves orderNo null and sets orderNoSnake. The
 * camelCase and snake_case pairs are never merged here, so readers must check both. Prices, times
 * and statuses marked with FlexibleStringOrNullSerializer are read by that serializer, not the
 * default String one.
 */
@Serializable
data class OrderDto(
    val id: Long = 0,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val orderId: String? = null,
    val orderNo: String? = null,
    @SerialName("order_no") val orderNoSnake: String? = null,
    val unique: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val status: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val orderStatus: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val statusName: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val orderStatusMsg: String? = null,
    val paid: Boolean? = null,
    val payType: String? = null,
    val mallType: Int? = null,
    val realName: String? = null,
    val userPhone: String? = null,
    val userAddress: String? = null,
    val refundStatus: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val refundPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val refundReasonTime: String? = null,
    val refundReasonWap: String? = null,
    val hasItemAftersale: Boolean? = null,
    val itemAftersaleSummaryStatus: String? = null,
    val itemAftersaleCount: Int? = null,
    val itemAftersaleOpenCount: Int? = null,
    val itemAftersaleSuccessQty: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val payPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) @SerialName("pay_price") val payPriceSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val proTotalPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) @SerialName("total_price") val totalPriceSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val couponPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) @SerialName("coupon_price") val couponPriceSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val payPostage: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) @SerialName("pay_postage") val payPostageSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val freightPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val vipLevelDis: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val createTime: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val payTime: String? = null,
    val deliveryName: String? = null,
    val deliveryType: String? = null,
    val deliveryId: String? = null,
    val sbMerchant: OrderMerchantDto? = null,
    val addTime: Long? = null,
    @SerialName("add_time") val addTimeSnake: Long? = null,
    val orderInfoList: List<OrderProductDto> = emptyList(),
    val cartInfo: List<OrderProductDto> = emptyList(),
    val orderInfo: List<OrderProductDto> = emptyList(),
    val productList: List<OrderProductDto> = emptyList(),
)
