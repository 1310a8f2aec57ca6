/*
 * Submits a gold bar order for Alipay payment, runs the Alipay client on the request string the
 * server returns, then confirms the payment with the server. Control passes from order submission,
 * to the client payment call, to server confirmation, and stops at the first failure with a toast
 * effect. Each exit path clears isSubmitting through updateState.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.domain.model.purchasePaymentSceneKey
import com.garderex.userapp.domain.repository.GoldBarOrderSubmitParams

internal suspend fun GoldBarPayOrderViewModel.submitAlipayPayment(state: GoldBarPayOrderState) {
    // Only delivery type 1 uses a courier; getOrNull turns an out-of-range index (index 3 with two
    // couriers) into null, so no expressType is sent.
    val selectedCourier = if (state.deliveryType == 1) {
        state.courierList.getOrNull(state.courierIndex)
    } else {
        null
    }
    val submitRes = payRepository.submitOrder(
        GoldBarOrderSubmitParams(
            orderNo = orderNo,
            deliveryType = state.deliveryType,
            payType = "alipay",
            code = state.directPayCode,
            policySceneKey = purchasePaymentSceneKey(
                state.detail?.metalType ?: run {
                    updateState { it.copy(submitting = false) }
                    return
                },
            ),
            addressId = state.address?.id.takeIf { state.deliveryType == 1 },
            expressType = selectedCourier?.expressType,
            receiverName = state.receiverName.trim()
                .takeIf { state.deliveryType == 2 && it.isNotEmpty() },
            receiverPhone = state.receiverPhone.trim()
                .takeIf { state.deliveryType == 2 && it.isNotEmpty() },
            pickupReservationDate = state.pickupReservationDate.takeIf { state.deliveryType == 2 && it.isNotBlank() },
        ),
    )

    val submitData = when (submitRes) {
        is ApiResult.Success -> submitRes.data
        is ApiResult.Error -> {
            updateState { it.copy(submitting = false) }
            showPaymentError(submitRes.message)
            return
        }
        is ApiResult.NetworkError -> {
            updateState { it.copy(submitting = false) }
            sendEffect(GoldBarPayOrderEffect.ShowToast("网络异常，请稍后重试"))
            return
        }
        else -> {
            updateState { it.copy(submitting = false) }
            return
        }
    }

    // A null alipayRequest counts as blank and stops before the client is called.
    val payRequest = submitData.alipayRequest.orEmpty()
    if (payRequest.isBlank()) {
        updateState { it.copy(submitting = false) }
        sendEffect(GoldBarPayOrderEffect.ShowToast("未返回支付参数"))
        return
    }

    when (val result = alipayPayment.pay(payRequest)) {
        // A payment still processing is confirmed with the server as well
        is AlipayResult.Success,
        AlipayResult.Processing,
        -> {
            // Confirmation uses the orderNo the server returned, not orderNo.
            when (val confirmRes = payRepository.confirmPay(submitData.orderNo, "alipay")) {
                is ApiResult.Success -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("支付成功"))
                    // The success effect is built from the state passed in, not from the latest
                    // view-model state.
                    sendEffect(
                        GoldBarPayOrderEffect.SubmitSuccess(
                            buildGoldBarPaymentSuccess(
                                state = state,
                                orderNo = submitData.orderNo,
                                payType = "alipay",
                            ),
                        ),
                    )
                }
                is ApiResult.Error -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast(confirmRes.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(submitting = false) }
                    // On a network error the outcome stays unknown, so no SubmitSuccess is sent
                    // and the user is told to check the order later.
                    sendEffect(GoldBarPayOrderEffect.ShowToast("支付结果确认中，请稍后查看订单"))
                }
                else -> updateState { it.copy(submitting = false) }
            }
        }
        is AlipayResult.Cancelled -> {
            updateState { it.copy(submitting = false) }
            sendEffect(GoldBarPayOrderEffect.ShowToast("已取消支付"))
        }
        is AlipayResult.Failure -> {
            updateState { it.copy(submitting = false) }
            // A blank failure message falls back to a default text.
            sendEffect(GoldBarPayOrderEffect.ShowToast(result.message.ifBlank { "支付失败" }))
        }
    }
}
