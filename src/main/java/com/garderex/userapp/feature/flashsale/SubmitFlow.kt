/*
 * Runs the last checks before payment: it refreshes the integral preview when a deduction is
 * selected. It then stops on expiry, a changed deduction, a validation error, a zero or invalid
 * amount, or a short balance. Otherwise it requests payment.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.domain.model.FlashSaleOrderInfo

internal suspend fun FlashSaleConfirmViewModel.submitFlow(
    state: FlashSaleConfirmState,
    info: FlashSaleOrderInfo
) {
    val expectedCount = state.integral.selectedCount
    val expectedContext = flashSaleIntegralContext(state)
    if (expectedCount > 0) {
        integralController.previewNow()
    }
    val latest = currentState
    // paying is cleared before any check, so every early return leaves the submit state reset.
    updateState {
        it.copy(paying = false)
    }
    if (latest.isExpired) {
        return
    }
    // The deduction may have changed while the preview was running.
    if (expectedContext != flashSaleIntegralContext(latest) || expectedCount != latest.integral.selectedCount) {
        showError(latest.integral.disabledReason.takeIf { it.isNotBlank() } ?: "订单或贝币抵扣已更新，请确认后重试")
        return
    }
    val validationError = flashSaleIntegralValidation(latest)
    if (validationError.isNotBlank()) {
        showError(validationError)
        return
    }
    try {
        // A "0.00" amount fails require and lands in the catch below with the invalid-amount
        // message.
        require(flashSaleMoney(info.payFee) != "0.00")
        if (latest.payType == "yue" && flashSaleBalanceInsufficient(latest)) {
            updateState {
                it.copy(balanceInsufficient = true)
            }
            return
        }
    } catch (e: IllegalArgumentException) {
        showError("订单金额无效，请重新加载")
        return
    }
    requestPayment()
}
