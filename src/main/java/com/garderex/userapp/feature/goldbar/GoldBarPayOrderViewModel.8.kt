/*
 * Prices a gold bar payment order on the server and keeps the result in MVI state.
 * refreshPricePreview first checks the current order detail and delivery choice, then marks the
 * preview as loading and asks the repository for a price. A response is applied only if no newer
 * request has started, and the integral controller is told its context changed afterwards.
 * Failures clear the ready flag and send a toast effect, while appCheckoutRequest builds the
 * checkout payload from state and the non-null checkout selection.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.feature.order.IntegralDeductionController

class GoldBarPayOrderViewModel(
    private val repository: GoldBarOrderListRepository,
    val selection: GoldBarCheckoutSelection?,
    private val integralController: IntegralDeductionController,
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>(GoldBarPayOrderState()) {

    /**
     * While this is blank, refreshPricePreview treats the order as unpriceable and only clears the
     * preview flags.
     */
    private var orderNo: String = ""

    // Incremented on every preview request so that responses of older requests are ignored.
    private var pricePreviewGeneration: Long = 0

    /**
     * pricePreviewLoading stays true only while a request is in flight, and pricePreviewReady
     * becomes true only after a matching successful response.
     */
    private fun refreshPricePreview() {
        // With a checkout selection, pricing goes through refreshAppQuote and the generation
        // counter is not advanced.
        if (selection != null) {
            refreshAppQuote()
            return
        }
        // The counter is bumped before the validity checks, so even a call that returns early
        // makes any pending response stale. For example, request 1 is in flight, a second call
        // sets the counter to 2, and response 1 is then dropped because 1 != 2.
        val generation = ++pricePreviewGeneration
        // The coroutine reuses this snapshot, so the response is checked against and merged into
        // the state as it was when the request was sent.
        val state = getCurrentState()
        val detail = state.detail
        // Only an unpaid, unexpired order in status 7 without a chosen pay type is priced.
        if (detail == null || orderNo.isBlank() ||
            detail.payStatus != 0 ||
            detail.status != 7 ||
            detail.payType.isNotBlank() ||
            detail.expired
        ) {
            updateState {
                it.copy(
                    pricePreviewLoading = false,
                    pricePreviewReady = false,
                )
            }
            return
        }
        // Only delivery type 1 sends an express type; every other type sends null.
        val selectedExpressType = if (state.deliveryType == 1) {
            // getOrNull returns null for an out-of-range index, such as index 0 on an empty
            // courier list, and the next check then rejects the request.
            state.courierList.getOrNull(state.courierIndex)?.expressType
        } else {
            null
        }
        // Express delivery cannot be priced until a courier is selected.
        if (state.deliveryType == 1 && selectedExpressType == null) {
            updateState {
                it.copy(
                    pricePreviewLoading = false,
                    pricePreviewReady = false,
                )
            }
            return
        }
        updateState {
            it.copy(
                pricePreviewLoading = true,
                pricePreviewReady = false,
            )
        }
        launch {
            when (val result = repository.previewPrice(getOrderNo(), state.deliveryType, selectedExpressType)) {
                is ApiResult.Success -> {
                    if (generation != pricePreviewGeneration) return@launch
                    val preview = result.data
                    // The preview must match the delivery method it was requested for.
                    if (preview.deliveryType != state.deliveryType ||
                        (state.deliveryType == 1 && preview.expressType != selectedExpressType)
                    ) {
                        updateState {
                            it.copy(
                                pricePreviewLoading = false,
                                pricePreviewReady = false,
                            )
                        }
                        sendEffect(GoldBarPayOrderEffect.ShowToast("计价结果与当前履约方式不一致"))
                        return@launch
                    }
                    // Only deliveryType and the price fields come from the preview; every other
                    // field is kept from the snapshot detail.
                    val updatedDetail = detail.copy(
                        deliveryType = preview.deliveryType,
                        payAmount = preview.payAmount,
                        payHandlingFee = preview.payHandlingFee,
                        shippingFee = preview.shippingFee,
                        laborAmount = preview.laborAmount,
                        extraFee = preview.extraFee,
                    )
                    updateState {
                        it.copy(
                            detail = updatedDetail,
                            pricePreviewLoading = false,
                            pricePreviewReady = true,
                        )
                    }
                    // Runs only after the new amounts are in state, so the controller sees the
                    // updated detail.
                    integralController.contextChanged(true)
                }
                is ApiResult.Error -> {
                    if (generation != pricePreviewGeneration) return@launch
                    updateState {
                        it.copy(
                            pricePreviewLoading = false,
                            pricePreviewReady = false,
                        )
                    }
                    // A blank server message falls back to the default toast text.
                    sendEffect(GoldBarPayOrderEffect.ShowToast(result.message.ifBlank { "价格试算失败，请重试" }))
                }
                else -> {
                    if (generation != pricePreviewGeneration) return@launch
                    updateState {
                        it.copy(
                            pricePreviewLoading = false,
                            pricePreviewReady = false,
                        )
                    }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("价格试算失败，请重试"))
                }
            }
        }
    }

    /**
     * requireNotNull throws IllegalArgumentException when selection is null, so this only works on
     * the checkout-selection path.
     */
    private fun GoldBarPayOrderState.appCheckoutRequest(): GoldBarCheckoutRequest {
        val checkoutSelection = requireNotNull(selection)
        return GoldBarCheckoutRequest(
            requestId = checkoutSelection.requestId,
            productId = checkoutSelection.productId,
            qty = checkoutSelection.quantity,
            cartIds = checkoutSelection.cartIds,
            deliveryType = deliveryType,
            expressType = courierList.getOrNull(courierIndex)?.expressType.takeIf { deliveryType == 1 },
            // Every Yike payment method is submitted as "yike".
            payType = if (selectedPayType.toYikePaymentMethodOrNull() != null) "yike" else selectedPayType,
            // Integral deduction only applies to balance payment.
            rewardAmount = integral.selectedCount.takeIf { selectedPayType == "yue" },
        )
    }

}
