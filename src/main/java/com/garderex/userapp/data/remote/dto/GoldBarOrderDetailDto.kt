/*
 * Describes the JSON shape of one gold bar order's detail for kotlinx.serialization: identity and
 * status, nested GoldBarOrderItemDto line items, amounts and times, delivery and pickup data, a
 * shipping template and CheckoutShippingOption entries. Decoding fills each property from its
 * matching key, and the class holds no logic or shared state.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import com.garderex.userapp.data.remote.api.CheckoutShippingOption
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the response decodes to null, an empty list,
 * or 0 for id instead of failing. Amount, weight, status and expiry fields go through
 * FlexibleStringOrNullSerializer and all end up as String?, so callers must parse numbers and
 * times themselves. The code fields (deliveryType, payStatus, metalType, expressType, orderStatus)
 * stay Int?, while actualPayAmount, payType and paymentMethod use the ordinary string serializer.
 */
@Serializable
data class GoldBarOrderDetailDto(
    val id: Long = 0,
    val orderNo: String = "",
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val status: String? = null,
    val statusName: String? = null,
    val orderItems: List<GoldBarOrderItemDto> = emptyList(),
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val payAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val payHandlingFee: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val realTimePrice: String? = null,
    val deliveryType: Int? = null,
    val createTime: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val expireTime: String? = null,
    /** 锁价截止时间 */
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val lockExpireTime: String? = null,
    val expired: Boolean? = null,
    val payStatus: Int? = null,
    val payType: String? = null,
    /** 配送费 */
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val shippingFee: String? = null,
    val metalType: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val laborAmount: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val extraFee: String? = null,
    /** 商品克重 */
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    /** 买家预留手机号 */
    val phone: String? = null,
    val expressCompany: String? = null,
    val expressNo: String? = null,
    val pickupCode: String? = null,
    /** 收货人 */
    val receiverName: String? = null,
    val receiverPhone: String? = null,
    /** 自取预约时间 */
    val pickupReservationDate: String? = null,
    val invoice: String? = null,
    val shippingTemplate: GoldBarOrderShippingTemplateDto? = null,
    /** 配送选项列表 */
    val shippingOptions: List<CheckoutShippingOption>? = null,
    val checkoutMode: String? = null,
    val expressType: Int? = null,
    /** 用户实际支付金额 */
    val actualPayAmount: String? = null,
    val paymentMethod: String? = null,
    val orderStatus: Int? = null,
)
