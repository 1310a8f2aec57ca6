/*
 * Submits a gold bar order paid from the account balance with a pay password, inside the view
 * model's coroutine scope, and turns the repository's ApiResult into state updates and one-shot
 * effects. Delivery fields are read from the passed state. With deliveryType 1 it sends an address
 * and a courier, with deliveryType 2 it sends receiver details and a pickup date, and with any
 * other value it sends neither. Every outcome clears isSubmitting and isPayPasswordVerifying.
 * Error and NetworkError also add one to payPasswordAttempt.
 */
package com.garderex.userapp.feature.goldbar

import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.purchasePaymentSceneKey
import com.garderex.userapp.domain.repository.GoldBarOrderSubmitParams
import kotlinx.coroutines.launch

internal fun GoldBarPayOrderViewModel.submitBalanceOrderRequest(
    state: GoldBarPayOrderState,
    payPassword: String,
) = viewModelScope.launch {
    // getOrNull turns an out-of-range courierIndex into no courier, so expressType goes out
    // as null instead of throwing.
    val courier = if (state.deliveryType == 1) state.courierList.getOrNull(state.courierIndex) else null

    // Receiver name and phone are trimmed and sent as null when empty, so "  " becomes null. The
    // integral count comes from submittedCheckout when fixedCheckout is set, and from the live
    // selection otherwise.
    val result = payRepository.submitOrder(
        GoldBarOrderSubmitParams(
            orderNo = orderNo,
            deliveryType = state.deliveryType,
            payType = "yue",
            code = "",
            policySceneKey = state.detail?.let { purchasePaymentSceneKey(it.metalType) },
            addressId = if (state.deliveryType == 1) state.address?.id else null,
            expressType = courier?.expressType,
            receiverName = if (state.deliveryType == 2) state.receiverName.trim().ifEmpty { null } else null,
            receiverPhone = if (state.deliveryType == 2) state.receiverPhone.trim().ifEmpty { null } else null,
            pickupReservationDate = if (state.deliveryType == 2) state.pickupReservationDate.takeIf { it.isNotBlank() } else null,
            integralDeductionCount = if (state.fixedCheckout) submittedCheckout?.integralDeductionCount else state.integral.selectedCount,
            payPassword = payPassword,
        )
    )

    when (result) {
        is ApiResult.Exception -> {
            // An exception result still resets both busy flags, so the dialog is not left stuck if the
            // repository returns it.
            updateState {
                it.copy(
                    submitting = false,
                    payPasswordVerifying = false
                )
            }
        }
        is ApiResult.Success -> {
            // Hiding the pay password dialog happens only on success. On failure it stays open for
            // another attempt.
            updateState {
                it.copy(
                    submitting = false,
                    showPayPasswordSheet = false,
                    payPasswordVerifying = false
                )
            }
            // Balance and integral are refreshed before the success effects are sent.
            refreshUserBalanceAndIntegral()
            sendEffect(GoldBarPayOrderEffect.ShowToast("支付成功"))
            sendEffect(
                GoldBarPayOrderEffect.SubmitSuccess(
                    buildGoldBarPaymentSuccess(
                        state = state,
                        orderNo = result.data.orderNo,
                        payType = "yue"
                    )
                )
            )
        }

        is ApiResult.Error -> {
            // A failed verification or business error counts as one more pay password attempt.
            updateState {
                it.copy(
                    submitting = false,
                    payPasswordVerifying = false,
                    payPasswordAttempt = it.payPasswordAttempt + 1
                )
            }
            // The server message is shown here, while network failures get a fixed toast.
            showPaymentError(result.message)
        }

        is ApiResult.NetworkError -> {
            updateState {
                it.copy(
                    submitting = false,
                    payPasswordVerifying = false,
                    payPasswordAttempt = it.payPasswordAttempt + 1
                )
            }
            sendEffect(GoldBarPayOrderEffect.ShowToast("网络异常，请稍后重试"))
        }
    }
}
