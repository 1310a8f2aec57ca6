/*
 * Immutable value holder for one gold bar order's details, covering its lines, amounts, delivery,
 * pickup and tracking data, and checkout shipping options, with equality and copy supplied by the
 * data class.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.data.remote.api.CheckoutShippingOption

/**
 * Fields with defaults may be left out at construction; freight, shipping options, checkout mode,
 * actual pay amount and payment method then stay null, while payStatus is nullable yet has no
 * default and must be passed.
 */
data class GoldBarOrderDetail(
    val id: Long,
    val orderNo: String,
    val status: Int,
    val statusName: String,
    val items: List<GoldBarOrderLine>,
    /** 应付主额 */
    val payAmount: Double,
    val payHandlingFee: Double,
    /** 下单瞬时市价 */
    val realTimePrice: Double,
    val deliveryType: Int,
    val createTime: String,
    val expireMs: Long,
    val expired: Boolean,
    val payStatus: Int?,
    val payType: String = "",
    val shippingFee: Double,
    val metalType: Int,
    val laborAmount: Double,
    val extraFee: Double,
    val totalWeight: Double,
    val phone: String,
    val expressCompany: String,
    val expressNo: String,
    val pickupCode: String,
    val landFreight: Double? = null,
    val airFreight: Double? = null,
    val shippingOptions: List<CheckoutShippingOption>? = null,
    val receiverName: String = "",
    val receiverPhone: String = "",
    val pickupReservationDate: String = "",
    val invoice: String = "",
    val checkoutMode: String? = null,
    val actualPayAmount: Double? = null,
    val paymentMethod: String? = null
)
