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

private fun GoldBarPayOrderViewModel.submitTransfer(
    state: GoldBarPayOrderState,
    selectedAccount: TransferAccount,
    detail: GoldBarOrderDetail,
) = viewModelScope.launch {
    val courier = if (state.deliveryType == 1) {
        state.courierList.getOrNull(state.courierIndex)
    } else {
        null
    }

    val result = transferPayRepository.submitOrder(
        GoldBarOrderSubmitParams(
            orderNo = orderNo,
            deliveryType = state.deliveryType,
            paymentMethod = "transfer",
            bankName = selectedAccount.code,
            paymentScene = purchasePaymentSceneKey(detail.metalType),
            paymentMethodCode = if (selectedAccount.accountRef.isBlank()) {
                null
            } else if (state.transferIsBank) {
                PaymentMethodCode.BANK_TRANSFER
            } else {
                PaymentMethodCode.ALIPAY_TRANSFER
            },
            bankCard = selectedAccount.accountRef.takeIf { it.isNotBlank() },
            addressId = if (state.deliveryType == 1) state.address?.id else null,
            expressTemplateId = courier?.expressType,
            receiverName = if (state.deliveryType == 2) state.receiverName.trim().ifEmpty { null } else null,
            receiverPhone = if (state.deliveryType == 2) state.receiverPhone.trim().ifEmpty { null } else null,
            pickupReservationDate = if (state.deliveryType == 2) state.pickupReservationDate.takeIf { it.isNotBlank() } else null,
            metalType = detail.metalType,
            voucherNo = state.transferOrderNo.trim(),
            voucherImage = state.voucherImages.map { image -> image.url },
            payerName = selectedAccount.username,
            collectName = selectedAccount.account,
        )
    )

    // This runs before the when, so every branch, Loading included, leaves the form no longer
    // submitting.
    updateState { it.copy(isSubmitting = false) }

    when (result) {
        is ApiResult.Loading -> Unit
        is ApiResult.Success -> {
            sendEffect(GoldBarPayOrderEffect.ShowToast("提交成功"))
            // The success payload takes its method code from state.currentAccount rather than
            // selectedAccount, and falls back to "" when there is no current account.
            sendEffect(
                GoldBarPayOrderEffect.SubmitSuccess(
                    buildGoldBarPaymentSuccess(
                        state = state,
                        payOrderNo = result.data.orderNo,
                        paymentMethod = "transfer",
                        paymentMethodCode = state.currentAccount?.code ?: ""
                    )
                )
            )
        }

        is ApiResult.Error -> showPaymentError(result.message)

        is ApiResult.NetworkError -> {
            // A network failure only shows a toast and leaves the rest of the state as it is.
            sendEffect(GoldBarPayOrderEffect.ShowToast("网络异常，请稍后重试"))
        }
    }
}
