/*
 * Drives the payment page of a gold bar order: it uploads a transfer screenshot and decides
 * whether and how a submit may go ahead. Every action reads one `currentState` snapshot, changes
 * the screen through `updateState` and tells the user things through `sendEffect` toasts or
 * navigation. `submit` runs a fixed sequence of guards, each of which stops with a toast. Only
 * once all of them pass does it hand off to a checkout, lock-and-pay, or channel-specific path
 * such as Yike, transfer, balance or Alipay.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.domain.model.GoldBarOrderDetail
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.domain.repository.GoldBarTransferPayRepository

class GoldBarPayOrderViewModel(
    private val repository: GoldBarOrderListRepository,
    private val transferPayRepository: GoldBarTransferPayRepository,
    private val imagePicker: ImagePicker,
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>(GoldBarPayOrderState()) {

    /**
     * Checkout request reused by `submit`. While it is set on a realtime order that is not a fixed
     * checkout, `submit` skips every other guard and goes straight to `lockAndPay` with it.
     */
    private var submittedCheckout: GoldBarCheckoutRequest? = null

    private fun pickVoucher() {
        // Ignores taps while an upload is running, so only one upload runs at a time.
        if (currentState.uploading) return
        if (currentState.voucherImages.isNotEmpty()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("最多上传 1 张转账截图"))
            return
        }
        launch {
            // A null pick ends the coroutine before `uploading` is set, so state stays untouched.
            val picked = imagePicker.pickImage() ?: return@launch
            updateState { it.copy(uploading = true) }
            // Every branch below clears `uploading`, otherwise the guard above would block all
            // later picks.
            when (val result = transferPayRepository.uploadVoucher(picked.bytes, picked.fileName, picked.mimeType)) {
                is ApiResult.Success ->
                    updateState {
                        it.copy(
                            voucherImages = it.voucherImages + VoucherImage(result.data),
                            uploading = false,
                        )
                    }
                is ApiResult.Error -> {
                    updateState { it.copy(uploading = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("上传失败"))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(uploading = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("网络异常，上传失败"))
                }
                else -> updateState { it.copy(uploading = false) }
            }
        }
    }

    /**
     * agreeAndSubmit 为 true 时视为已同意买金协议。
     */
    private fun submit(agreeAndSubmit: Boolean) {
        // All checks below read this one snapshot, so state changes made during the call are not
        // seen by later guards.
        val s = currentState
        val detail = s.detail ?: return
        // Either the caller's flag or an earlier recorded consent counts as agreement.
        val agreeSubmit = agreeAndSubmit || s.agreedAgreement
        // 实时金订单已过期或正在提交时不再处理
        if (s.realtimeCheckout && (s.countdownExpired || s.submitting)) return
        // 实时金订单：沿用已提交的 checkout 请求，勿再 checkout
        if (s.realtimeCheckout && submittedCheckout != null && !s.fixedCheckout) {
            lockAndPay(requireNotNull(submittedCheckout))
            return
        }
        if (s.fixedCheckout) {
            payFixedCheckout(s)
            return
        }
        if (s.deliveryMinimumWeights == null) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("履约克重配置未就绪，请重试"))
            return
        }
        if (s.paymentPolicyLoading) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("支付方式加载中，请稍候"))
            return
        }
        // Kotlin groups this as `(!realtime && loading) || !ready`, so an unready preview blocks
        // realtime orders too.
        if (!s.realtimeCheckout && s.pricePreviewLoading || !s.pricePreviewReady) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("价格计价中，请稍后"))
            return
        }
        if (s.selectedPayType == "yue" && s.goldBarIntegralValidation.isNotBlank()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast(s.goldBarIntegralValidation))
            return
        }
        if (
            s.countdownExpired ||
            isGoldBarPaymentExpired(detail.expired, detail.expireMs, currentTimeMillis())
        ) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("订单已过期"))
            return
        }
        // For delivery types 1 or 2 under a weight restriction, the order is switched to type 3,
        // the preview is marked unready, and a new price is requested. The user must then press
        // submit again, and the price guard holds them until the preview returns.
        if (s.restrictedDeliveryMinimumWeight > 0.0 && s.deliveryType in 1..2) {
            updateState { it.copy(deliveryType = 3, pricePreviewReady = false) }
            // The message comes from the snapshot taken before the switch.
            sendEffect(GoldBarPayOrderEffect.ShowToast(s.restrictedDeliveryMessage))
            refreshPricePreview()
            return
        }
        if (!s.realNameVerified) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("请先完成实名认证后再继续买金"))
            sendEffect(GoldBarPayOrderEffect.NavigateIdentityVerification)
            return
        }
        if (s.agreementRetry) {
            sendEffect(
                GoldBarPayOrderEffect.ShowToast(
                    s.agreementConfigError ?: "请点击买金协议旁的「重新查询」",
                ),
            )
            return
        }
        if (s.agreementConfigError != null) {
            sendEffect(GoldBarPayOrderEffect.ShowToast(s.agreementConfigError))
            return
        }
        // An e-sign check or start in progress blocks submission, so an agreement in an unknown
        // state is never treated as signed.
        if (s.eSignChecking || s.eSignStarting) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("买金协议状态确认中，请稍后"))
            return
        }
        if (s.eSignAgreementId != null && !s.agreedAgreement) {
            sendEffect(
                GoldBarPayOrderEffect.ShowToast(
                    if (s.signingPending) {
                        "请查看原签署短信，完成后返回本页"
                    } else {
                        "请点击下方《${s.agreementTitle}》完成签署"
                    },
                ),
            )
            return
        }
        // With no e-sign agreement, the HTML agreement text must be loaded instead.
        if (s.eSignAgreementId == null && s.agreementHtml.isBlank()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("买金协议尚未就绪"))
            return
        }
        if (!agreeSubmit) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("请先阅读并同意《${s.agreementTitle}》"))
            return
        }
        if (s.payChannels.isEmpty()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("未配置可用支付方式"))
            return
        }
        if (s.payChannels.none { it.key == s.selectedPayType }) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("请选择支付方式"))
            return
        }
        // A second check for `submitting`, here for non-realtime orders, since the early return
        // only covered realtime ones.
        if (s.submitting) return
        // Consent is saved before the realtime address check, so it survives if that check fails.
        updateState { it.copy(agreedAgreement = agreeSubmit) }
        if (s.realtimeCheckout) {
            // Returns a pair: `first` tells whether it passes, and `second` holds the toast text.
            val step2 = validateGoldBarStep2(
                s.deliveryType,
                s.address != null,
                s.receiverName,
                s.receiverPhone,
                s.pickupReservationDate,
            )
            if (!step2.first) {
                sendEffect(GoldBarPayOrderEffect.ShowToast(step2.second))
                return
            }
            lockAndPay(appCheckoutRequest(s))
            return
        }
        // A key that maps to a Yike payment method wins before the literal `transfer`, `yue` and
        // `alipay` keys are compared.
        val yikePay = toYikePaymentMethodOrNull(s.selectedPayType)
        if (yikePay != null) {
            submitYike(s, yikePay)
            return
        }
        if (s.selectedPayType == "transfer") {
            submitTransfer(s, detail)
            return
        }
        if (s.selectedPayType == "yue") {
            submitBalanceStart(s)
            return
        }
        if (s.selectedPayType == "alipay") {
            submitAlipay(s)
            return
        }
        sendEffect(GoldBarPayOrderEffect.ShowToast("暂不支持该支付方式"))
    }

    private fun submitTransfer(s: GoldBarPayOrderState, detail: GoldBarOrderDetail) {
        // A transfer needs the current receiving account, a transfer order number and one uploaded
        // screenshot, checked in that order.
        val account = s.currentAccount ?: run {
            sendEffect(GoldBarPayOrderEffect.ShowToast("当前收款信息不存在，请刷新重试"))
            return
        }
        if (s.transferOrderNo.isBlank()) {
            sendEffect(
                GoldBarPayOrderEffect.ShowToast(
                    if (s.transferIsBank) "请填写银行转账订单号" else "请填写支付宝转账订单号",
                ),
            )
            return
        }
        if (s.voucherImages.isEmpty()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("请上传转账截图"))
            return
        }
        // `submitting` is set before launching, so a repeat tap is rejected by the guards in
        // `submit`.
        updateState { it.copy(submitting = true) }
        launch {
            submitTransferRequest(s, account, detail)
        }
    }

}
