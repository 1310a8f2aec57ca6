/*
 * Carries a pickup order's reservation, metal, plate weight, delivery type, payment method and
 * expected fees. Address, courier and fee details default to null, freight to "0", and receiver
 * and service fee to empty strings.
 */
package com.garderex.userapp.domain.model

data class PickupOrderRequest(
    val reservationId: Long,
    val metalType: Int,
    val plateWeight: String,
    val deliveryType: Int,
    val paymentMethod: PaymentMethodCode,
    val addressId: Long? = null,
    val expressCompany: Int? = null,
    val freightAmount: String = "0",
    val receiverName: String = "",
    val receiverPhone: String = "",
    val integralDeductionCount: Int = 0,
    val expectedServiceFee: String = "",
    val expectedFeeDetails: MaterialFeeDetails? = null,
)
