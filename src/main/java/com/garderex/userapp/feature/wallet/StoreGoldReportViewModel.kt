/*
 * Drives the stored-gold report screen, starting from the given order and its non-blank inspection
 * video URLs passed through encodeOssVideoUrl. Confirming the report notarizes at once when the
 * order has no postage; otherwise it opens a payment popup, and confirming that notarizes with the
 * Alipay pay type and emits a LaunchAlipay effect. The host reports the Alipay outcome back
 * through onAlipayFinished, which asks the repository whether the payment was recorded. Both
 * network paths hold isSubmitting while running and turn every ApiResult case into a toast, moving
 * to the order list on success.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.PostalDepositOrder
import com.garderex.userapp.domain.repository.DepositRepository
import com.garderex.userapp.domain.repository.UserRepository

class StoreGoldReportViewModel(
    order: PostalDepositOrder,
    private val depositRepository: DepositRepository,
    private val userRepository: UserRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<StoreGoldReportState, StoreGoldReportEvent, StoreGoldReportEffect>(
    initialState = StoreGoldReportState(
        order = order,
        detectionVideos = order.inspectionVideos
            .filter(String::isNotBlank)
            .map(::encodeOssVideoUrl)
    ),
    dispatchers = dispatchers
) {
    /**
     * Popup and preview events only change state, while the two confirm events start network work.
     */
    override fun handleEvent(event: StoreGoldReportEvent) {
        when (event) {
            StoreGoldReportEvent.ConfirmReport -> onConfirmReport()
            StoreGoldReportEvent.DismissPaymentPopup -> updateState { it.copy(showPaymentPopup = false) }
            StoreGoldReportEvent.ConfirmPayment -> onConfirmPayment()
            is StoreGoldReportEvent.PreviewImage -> updateState {
                // The preview always shows the current detection images, opening at the tapped
                // index; setting previewImages back to null closes it.
                it.copy(previewImages = currentState.detectionImages, previewImageIndex = event.index)
            }
            StoreGoldReportEvent.DismissImagePreview -> updateState { it.copy(previewImages = null) }
        }
    }

    /**
     * Cancellation is checked first, so a result flagged both cancelled and successful only shows
     * the cancel toast and is never verified.
     */
    fun onAlipayFinished(success: Boolean, cancelled: Boolean, callbackOrderNo: String) {
        when {
            cancelled -> sendEffect(StoreGoldReportEffect.ShowToast("您已取消支付"))
            success -> verifyAlipayPayment(callbackOrderNo)
            else -> sendEffect(StoreGoldReportEffect.ShowToast("支付失败"))
        }
    }

    private fun onConfirmReport() {
        // Orders without postage need no payment, so they are notarized with no pay type and go
        // straight to the order list on success.
        if (!currentState.order.hasPostage) {
            submitNotarize(payType = null, launchAlipay = false)
            return
        }
        updateState { it.copy(showPaymentPopup = true) }
    }

    private fun onConfirmPayment() {
        // The popup closes before the request starts, so it never stays open during submission.
        updateState { it.copy(showPaymentPopup = false) }
        submitNotarize(payType = ALIPAY_PAY_TYPE, launchAlipay = true)
    }

    private fun submitNotarize(payType: Int?, launchAlipay: Boolean) {
        // Repeat confirms are ignored while a notarize or verify call is still marked as running.
        if (currentState.isSubmitting) return
        launch {
            updateState { it.copy(isSubmitting = true) }
            // payType is null for postage-free orders and ALIPAY_PAY_TYPE when the postage is
            // paid.
            when (val result = depositRepository.notarizePostalDeposit(currentState.order.id, payType)) {
                is ApiResult.Success -> {
                    if (launchAlipay) {
                        val alipayRequest = result.data.alipayRequest
                        // A success without a pay request cannot open Alipay, so the user only
                        // gets a toast and stays on this screen.
                        if (alipayRequest.isNullOrBlank()) {
                            sendEffect(StoreGoldReportEffect.ShowToast("获取支付参数失败"))
                        } else {
                            sendEffect(
                                StoreGoldReportEffect.LaunchAlipay(
                                    orderInfo = alipayRequest,
                                    // Without a pre-order number the order's own number identifies the payment.
                                    callbackOrderNo = result.data.preOrderNo.ifBlank { currentState.order.orderNo }
                                )
                            )
                        }
                    } else {
                        sendEffect(StoreGoldReportEffect.ShowToast("确认成功"))
                        sendEffect(StoreGoldReportEffect.NavigateToOrderList)
                    }
                }
                is ApiResult.Error -> sendEffect(
                    StoreGoldReportEffect.ShowToast(result.message.ifBlank { "确认失败" })
                )
                is ApiResult.NetworkError -> sendEffect(StoreGoldReportEffect.ShowToast(result.messageFor()))
                else -> Unit
            }
            // Reached after every result branch, so the flag clears whether the call succeeded or
            // failed.
            updateState { it.copy(isSubmitting = false) }
        }
    }

    private fun verifyAlipayPayment(callbackOrderNo: String) {
        launch {
            updateState { it.copy(isSubmitting = true) }
            when (val result = depositRepository.refreshPostalDepositPayment(callbackOrderNo)) {
                is ApiResult.Success -> if (!result.data) {
                    sendEffect(StoreGoldReportEffect.ShowToast("支付失败，请重试"))
                } else {
                    // The profile is requested again after a confirmed payment, before the success
                    // toast and navigation.
                    userRepository.getProfile()
                    sendEffect(StoreGoldReportEffect.ShowToast("支付成功"))
                    sendEffect(StoreGoldReportEffect.NavigateToOrderList)
                }
                is ApiResult.Error -> sendEffect(
                    StoreGoldReportEffect.ShowToast(result.message.ifBlank { "查询支付结果失败" })
                )
                is ApiResult.NetworkError -> sendEffect(StoreGoldReportEffect.ShowToast(result.messageFor()))
                else -> Unit
            }
            updateState { it.copy(isSubmitting = false) }
        }
    }

    /**
     * Each NetworkErrorType has its own retry message, so the when needs no else branch.
     */
    private fun ApiResult.NetworkError.messageFor(): String = when (type) {
        NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
        NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
        NetworkErrorType.UNKNOWN -> "操作失败，请稍后重试"
    }

    private companion object {
        /**
         * Pay type sent to notarizePostalDeposit when the user pays the postage with Alipay.
         */
        const val ALIPAY_PAY_TYPE = 2
    }
}
