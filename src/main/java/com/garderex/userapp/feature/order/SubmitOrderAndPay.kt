/*
 * Submits the mall order and routes the result to the matching payment flow. A pay type that maps
 * to a Yike method takes the Yike path with channel "yike", and any other pay type gets a resolved
 * mall channel. On success the returned payment data is stored before the hand-off. Every failure
 * result resets isSubmitting, and errors and network errors also show a toast.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.dto.resolveMallPayChannel
import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull

private suspend fun OrderConfirmViewModel.submitOrderAndPay(confirmState: OrderConfirmState, confirm: OrderConfirm) {
    val yikeMethod = confirmState.payType.toYikePaymentMethodOrNull()
    // The same channel string goes into the create request and, for non-Yike payments, into
    // proceedMallPayment.
    val legacyPayChannel = if (yikeMethod != null) {
        "yike"
    } else {
        confirmState.payType.resolveMallPayChannel()
    }
    val request = buildMallOrderCreateRequest(
        preOrderNo,
        confirm,
        confirmState,
        legacyPayChannel
    )
    when (val result = repository.submitMallOrder(request)) {
        is ApiResult.Success -> {
            val paymentData = result.data
            updateState { it.copy(paymentData = paymentData) }
            if (yikeMethod != null) {
                proceedYikePayment(
                    paymentData,
                    yikeMethod,
                    confirmState.integral.selectedCount
                )
            } else {
                proceedMallPayment(
                    paymentData,
                    confirm.mallType,
                    confirmState.payType,
                    legacyPayChannel,
                    confirmState.integral.selectedCount
                )
            }
        }
        is ApiResult.Error -> {
            updateState { it.copy(isSubmitting = false) }
            sendEffect(OrderConfirmEffect.ShowToast(result.message))
        }
        is ApiResult.NetworkError -> {
            updateState { it.copy(isSubmitting = false) }
            sendEffect(OrderConfirmEffect.ShowToast("网络异常，请稍后重试"))
        }
        else -> {
            // Any other result still clears isSubmitting, so the submitting flag is not left set,
            // but it shows no message.
            updateState { it.copy(isSubmitting = false) }
        }
    }
}
