/*
 * Maps a domain pickup order request into its transfer object, submits it through the API and
 * turns the response into a PickupOrderResult. Receiver name and phone are trimmed, the payment
 * method goes through toPickupPayType, and the reservation id is sent as a string.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.PickupOrderRequest
import com.garderex.userapp.domain.model.PickupOrderResult
import com.garderex.userapp.data.remote.dto.PickupOrderRequestDto

internal suspend fun WithdrawRepositoryImpl.createPickupOrderCall(request: PickupOrderRequest): PickupOrderResult {
        val response = api.createPickupOrder(
            PickupOrderRequestDto(
                metalType = request.metalType,
                plateWeight = request.plateWeight,
                deliveryType = request.deliveryType,
                payType = request.paymentMethod.toPickupPayType(),
                reservationId = request.reservationId.toString(),
                freightAmount = request.freightAmount,
                addressId = request.addressId,
                expressCompany = request.expressCompany,
                receiverName = request.receiverName.trim(),
                receiverPhone = request.receiverPhone.trim(),
                integralDeductionCount = request.integralDeductionCount,
                expectedServiceFee = request.expectedServiceFee,
                expectedFeeDetails = request.expectedFeeDetails?.toDto()
            )
        )
        // A blank order number is treated as failure by throwing, so callers never get a result
        // without one. For example, "" and "  " both throw.
        if (response.orderNo.isBlank()) {
            throw IllegalStateException("未获取到提货订单号")
        }
        // Status and the Alipay request payload are passed through unchanged from the response.
        return PickupOrderResult(
            orderNo = response.orderNo,
            paid = response.status,
            alipayOrderInfo = response.alipayRequest
        )
    }
