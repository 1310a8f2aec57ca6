/*
 * Submits a gold bar order paid by offline transfer, sending the chosen receiving account, the
 * voucher number and the uploaded voucher image URLs through the same repository call as the
 * balance path. Delivery fields follow the same deliveryType 1 and 2 rules. No pay password or
 * attempt counter is involved. isSubmitting is cleared once, straight after the call, whatever the
 * result.
 */
package com.garderex.userapp.feature.goldbar

import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GoldBarOrderDetail
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.TransferAccount
import com.garderex.userapp.domain.model.purchasePaymentSceneKey
import com.garderex.userapp.domain.repository.GoldBarOrderSubmitParams
import kotlinx.coroutines.launch

internal fun GoldBarPayOrderViewModel.submitTransferRequest(
    state: GoldBarPayOrderState,
    selectedAccount: TransferAccount,
    detail: GoldBarOrderDetail,
) = viewModelScope.launch {
    val courier = if (state.deliveryType == 1) {
        state.courierList.getOrNull(state.courierIndex)
    } else {
        null
    }

    val result = payRepository.submitOrder(
        GoldBarOrderSubmitParams(
            orderNo = orderNo,
            deliveryType = state.deliveryType,
            payType = "transfer",
            code = selectedAccount.code,
            policySceneKey = purchasePaymentSceneKey(detail.metalType),
            paymentMethod = if (selectedAccount.accountRef.isBlank()) {
                null
            } else if (state.transferIsBank) {
                PaymentMethodCode.BANK_TRANSFER
            } else {
                PaymentMethodCode.ALIPAY_TRANSFER
            },
            accountRef = selectedAccount.accountRef.takeIf { it.isNotBlank() },
            addressId = if (state.deliveryType == 1) state.address?.id else null,
            expressType = courier?.expressType,
            receiverName = if (state.deliveryType == 2) state.receiverName.trim().ifEmpty { null } else null,
            receiverPhone = if (state.deliveryType == 2) state.receiverPhone.trim().ifEmpty { null } else null,
            pickupReservationDate = if (state.deliveryType == 2) state.pickupReservationDate.takeIf { it.isNotBlank() } else null,
            goldBarMallType = detail.metalType,
            alipayOrderNo = state.transferOrderNo.trim(),
            rechargeImages = state.voucherImages.map { image -> image.url },
            userName = selectedAccount.username,
            account = selectedAccount.account,
        )
    )

    // This runs before the when, so every branch leaves the form no longer
    // submitting.
    updateState { it.copy(submitting = false) }

    when (result) {
        is ApiResult.Success -> {
            sendEffect(GoldBarPayOrderEffect.ShowToast("提交成功"))
            // The success payload takes its method code from state.currentAccount rather than
            // selectedAccount, and falls back to "" when there is no current account.
            sendEffect(
                GoldBarPayOrderEffect.SubmitSuccess(
                    buildGoldBarPaymentSuccess(
                        state = state,
                        orderNo = result.data.orderNo,
                        payType = "transfer",
                        transferCode = state.currentAccount?.code ?: ""
                    )
                )
            )
        }

        is ApiResult.Error -> showPaymentError(result.message)

        is ApiResult.NetworkError, is ApiResult.Exception -> {
            // A network failure only shows a toast and leaves the rest of the state as it is.
            sendEffect(GoldBarPayOrderEffect.ShowToast("网络异常，请稍后重试"))
        }
    }
}
