/*
 * Submits the gold bar order for the chosen Yike method, then starts payment. The order detail's
 * metal type gives the payment scene key, and without it the flow stops. When the checkout is
 * fixed and no selection was made, the submit is skipped and the current orderNo is paid.
 * Otherwise the delivery fields are submitted and the returned order number is paid, or the
 * current one if it comes back blank. Failures go to yikeFailed, except server errors, which clear
 * yikeSubmitting and show the server's message.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.purchasePaymentSceneKey
import com.garderex.userapp.domain.repository.GoldBarOrderSubmitParams

internal suspend fun GoldBarPayOrderViewModel.submitYikeFlow(
    state: GoldBarPayOrderState,
    method: YikePaymentMethod
) {
    val metalType = state.detail?.metalType ?: run {
        yikeFailed("金条订单缺少贵金属类型")
        return
    }
    val sceneKey = purchasePaymentSceneKey(metalType)
    // 固定收银台且未做选择时，直接用当前订单号发起支付
    if (state.fixedCheckout && selection == null) {
        startYikePayment(orderNo, method, sceneKey)
        return
    }
    // A courier is picked only for delivery type 1. An out-of-range courierIndex yields null, so
    // expressType is then sent as null.
    val selectedCourier =
        if (state.deliveryType == 1) state.courierList.getOrNull(state.courierIndex) else null
    // Pickup name, phone and time are sent only for delivery type 2. Blank or whitespace-only
    // values become null instead of empty strings.
    when (val draftResult = payRepository.submitOrder(
        GoldBarOrderSubmitParams(
            orderNo = orderNo,
            deliveryType = state.deliveryType,
            payType = "yike",
            code = "",
            policySceneKey = sceneKey,
            addressId = if (state.deliveryType == 1) state.address?.id else null,
            expressType = selectedCourier?.expressType,
            receiverName = state.receiverName.trim().takeIf { state.deliveryType == 2 && it.isNotEmpty() },
            receiverPhone = state.receiverPhone.trim().takeIf { state.deliveryType == 2 && it.isNotEmpty() },
            pickupReservationDate = state.pickupReservationDate.ifBlank { null }
                .takeIf { state.deliveryType == 2 }
        )
    )) {
        is ApiResult.Success -> startYikePayment(
            draftResult.data.orderNo.ifBlank { orderNo },
            method,
            sceneKey
        )
        is ApiResult.Error -> {
            // Unlike the other failures, this branch clears the flag itself and shows the
            // server-supplied message rather than a fixed text.
            updateState { it.copy(submitting = false) }
            showPaymentError(draftResult.message)
        }
        is ApiResult.NetworkError -> yikeFailed("生成支付订单失败，请检查网络")
        else -> yikeFailed("生成支付订单失败，请稍后重试")
    }
}
