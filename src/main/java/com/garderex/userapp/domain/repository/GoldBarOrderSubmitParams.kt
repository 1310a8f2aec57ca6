/*
 * Holds the values sent when an order is submitted. Only orderNo, deliveryType, payType and code
 * are required. Every other field defaults to null, including the scene, payment method, account,
 * address, express, receiver, pickup, recharge image, integralDeductionCount and payPassword
 * values, so callers set only those that apply.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentSceneKey

data class GoldBarOrderSubmitParams(
    val orderNo: String,
    val deliveryType: Int,
    val payType: String,
    val code: String,
    val policySceneKey: PaymentSceneKey? = null,
    val paymentMethod: PaymentMethodCode? = null,
    val accountRef: String? = null,
    val addressId: Long? = null,
    val expressType: Int? = null,
    val receiverName: String? = null,
    val receiverPhone: String? = null,
    val pickupReservationDate: String? = null,
    val goldBarMallType: Int? = null,
    val alipayOrderNo: String? = null,
    val rechargeImages: List<String>? = null,
    val userName: String? = null,
    val account: String? = null,
    val integralDeductionCount: Int? = null,
    val payPassword: String? = null
)
