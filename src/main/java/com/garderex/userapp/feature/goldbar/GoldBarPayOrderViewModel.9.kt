/*
 * Keeps the gold-bar checkout's price preview current and turns a confirmed checkout into a locked
 * order that is then paid by the chosen method. refreshAppQuote asks the repository for a quote
 * and writes detail, courier options and payable amount into state. lockAndPay records the request
 * in submittedCheckout, locks the order, stores orderNo, then starts the countdown and hands off
 * to payFixedCheckout. Both submittedCheckout and a non-blank orderNo stop further previews, and
 * submittedCheckout also blocks switchType, so the checkout cannot change once payment has begun.
 */
package com.garderex.userapp.feature.goldbar

import androidx.lifecycle.SavedStateHandle
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.feature.order.IntegralDeductionController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

// Part of GoldBarPayOrderViewModel. This excerpt holds the price-preview refresh,
// the locked payment start, the error reporting and the payment-method routing.
// Members used here but declared elsewhere in the class:
//   fun getOrderNo(): String
//   private fun startCountdown(expireMs: Long, serverExpired: Boolean)
//   private fun appCheckoutRequest(state: GoldBarPayOrderState): GoldBarCheckoutRequest
//   private fun switchTypeState(z: Boolean, state: GoldBarPayOrderState): GoldBarPayOrderState
//   private suspend fun reloadPurchaseAgreement()
//   private fun submitTransfer(s: GoldBarPayOrderState, detail: GoldBarOrderDetail)
//   private fun submitBalanceStart(s: GoldBarPayOrderState)
//   private fun submitAlipay(s: GoldBarPayOrderState)
//   private fun submitYike(s: GoldBarPayOrderState, method: YikePaymentMethod)
@HiltViewModel
class GoldBarPayOrderViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: GoldBarOrderListRepository,
    private val integralController: IntegralDeductionController,
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>(GoldBarPayOrderState()) {
    /**
     * Null when the saved state has no "selection" entry; showPaymentError only reloads the
     * agreement when this is non-null.
     */
    val selection: GoldBarCheckoutSelection? = parseCheckoutSelection(savedStateHandle.get<String>("selection"))
    /**
     * Stays blank until a lock succeeds with a non-blank number; once set, refreshAppQuote does
     * nothing.
     */
    private var orderNo: String = ""
    /**
     * Bumped by every preview request so that only the newest response is applied: if previews 1
     * and 2 are both in flight, a late reply to 1 sees generation 2 and is dropped.
     */
    private var pricePreviewGeneration = 0L
    /**
     * Set before the lock call and cleared only on ApiResult.Error.
     */
    private var submittedCheckout: GoldBarCheckoutRequest? = null

    private fun refreshAppQuote() {
        if (submittedCheckout != null || orderNo.isNotBlank()) return
        val overrideRequest = appCheckoutRequest(currentState)
        val generation = ++pricePreviewGeneration
        updateState { copy(detailLoading = true) }
        launch {
            val result = repository.previewSelection(overrideRequest)
            // A newer preview or an already submitted checkout makes this result stale.
            if (generation != pricePreviewGeneration || submittedCheckout != null) return@launch
            // A success without a quote falls to the else branch, like a failure, and disables
            // confirming.
            val checkout = if (result is ApiResult.Success) result.data else null
            val quote = checkout?.quote
            if (quote != null && checkout != null) {
                val detail = quote.toDomain()
                val previousDetail = currentState.detail
                updateState {
                    val options = quote.shippingOptions?.map {
                        // An unparsable baseFee becomes 0.0, while an unparsable shippingFee stays
                        // null.
                        CourierOption(it.expressType, it.name, it.cod, it.expressType, it.baseFee.toDoubleOrNull() ?: 0.0, it.shippingFee.toDoubleOrNull())
                    } ?: courierList
                    // indexOfFirst gives -1 when the quoted express type is absent, so the
                    // selection falls back to index 0.
                    copy(
                        detail = detail,
                        detailLoading = false,
                        courierList = options,
                        selectedCourierIndex = options
                            .indexOfFirst { it.expressType == quote.expressType }
                            .coerceAtLeast(0),
                        canConfirm = overrideRequest.deliveryType != 1 || options.isNotEmpty(),
                        currentPayableAmount = checkout.actualPayAmount?.toDoubleOrNull(),
                    )
                }
                // The integral controller is told only when the pay amount or shipping fee moved;
                // with no earlier detail, the new values are compared against null.
                if (previousDetail?.payAmount != detail.payAmount || previousDetail?.shippingFee != detail.shippingFee) {
                    integralController.contextChanged()
                }
            } else {
                updateState { copy(detailLoading = false, canConfirm = false) }
            }
        }
    }

    private fun lockAndPay(request: GoldBarCheckoutRequest) {
        // Set before launching so that a preview still in flight is discarded at its staleness
        // check.
        submittedCheckout = request
        updateState { copy(submitting = true, detailLoading = false) }
        launch {
            when (val result = repository.lockForPayment(request)) {
                is ApiResult.Success -> {
                    val detailDto = result.data
                    // This path leaves submittedCheckout set, so previews and type switches stay
                    // blocked.
                    if (detailDto.orderNo.isBlank()) {
                        updateState { copy(submitting = false) }
                        sendEffect(GoldBarPayOrderEffect.ShowToast("订单结果待确认，请重试"))
                        return@launch
                    }
                    orderNo = detailDto.orderNo
                    val detail = detailDto.toDomain()
                    updateState {
                        copy(
                            detail = detail,
                            submitting = false,
                            canConfirm = true,
                            ordered = true,
                            orderedPayableAmount = detailDto.actualPayAmount?.toDoubleOrNull(),
                            currentPayableAmount = null,
                        )
                    }
                    // A payStatus of 1 or a status of 10 sends SubmitSuccess at once, with no
                    // countdown and no payment step.
                    if ((detail.payStatus == 1) || detail.status == 10) {
                        sendEffect(GoldBarPayOrderEffect.SubmitSuccess(buildGoldBarPaymentSuccess(currentState, getOrderNo(), request.payType)))
                        return@launch
                    }
                    startCountdown(detail.expireMs, detail.expired)
                    // payFixedCheckout reads currentState, which already holds the locked detail.
                    // Transfer orders stop here and wait for a later call.
                    if (request.payType != "transfer") payFixedCheckout(currentState)
                }
                is ApiResult.Error -> {
                    // Must be cleared before refreshAppQuote, which returns early while a checkout
                    // is recorded.
                    submittedCheckout = null
                    updateState { copy(submitting = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast(result.message))
                    refreshAppQuote()
                }
                else -> {
                    // Other results keep submittedCheckout, so the checkout stays frozen.
                    updateState { copy(submitting = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("订单结果待确认，请重试"))
                }
            }
        }
    }

    private suspend fun showPaymentError(message: String) {
        sendEffect(GoldBarPayOrderEffect.ShowToast(message))
        // A message containing either substring reloads the purchase agreement.
        if (selection != null && (message.contains("协议") || message.contains("签署"))) reloadPurchaseAgreement()
    }

    private fun payFixedCheckout(state: GoldBarPayOrderState) {
        val detail = state.detail
        // Nothing is paid once the order has expired by flag, by countdown or by clock. For
        // example, expireMs equal to the current time returns here.
        if (detail == null || detail.expired || state.countdownExpired || detail.expireMs <= currentTimeMillis()) return
        // A Yike mapping takes precedence over the string pay types. An unmatched type falls
        // through the when and does nothing.
        toYikePaymentMethodOrNull(state.selectedPayType)?.let {
            submitYike(state, it)
            return
        }
        when (state.selectedPayType) {
            "yue" -> submitBalanceStart(state)
            "transfer" -> submitTransfer(state, detail)
            "alipay" -> submitAlipay(state)
        }
    }

    private fun switchType(isBank: Boolean) {
        if (currentState.fixedCheckout || submittedCheckout != null) return
        val transfer = currentState.transferInfo ?: return
        // Switching is refused when the chosen transfer option, bank card or Alipay, is absent.
        if ((if (isBank) transfer.bankCard else transfer.alipay) == null) return
        updateState { switchTypeState(isBank, this) }
    }

}
