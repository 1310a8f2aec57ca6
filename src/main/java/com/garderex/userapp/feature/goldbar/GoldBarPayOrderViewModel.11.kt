/*
 * Drives the gold bar pay-order screen as an MVI view model. It opens the anti-fraud agreement
 * sheet, fetching that agreement's HTML once and then reusing the copy held in state. It also
 * refreshes the e-signature status in one of two modes. Without realtimeCheckout it only asks
 * whether the agreement is completed; with it, it reads the purchase signing status, and a
 * revision counter keeps stale responses from changing state.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Agreement
import com.garderex.userapp.domain.repository.ESignRepository
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.domain.repository.PurchaseSigningStatus
import com.garderex.userapp.domain.repository.SettingsRepository

class GoldBarPayOrderViewModel(
    private val repository: GoldBarOrderListRepository,
    private val settingsRepository: SettingsRepository,
    private val eSignRepository: ESignRepository
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>(
    GoldBarPayOrderState()
) {
    // Bumped on every realtime signing check so that responses of older checks are ignored.
    private var signingRevision = 0L

    private fun openAntiFraudAgreement() {
        updateState { it.copy(showAntiFraudSheet = true) }
        // The sheet is already shown at this point, so HTML that is already loaded reopens it
        // without a request.
        if (currentState.antiFraudHtml.isNotBlank()) return
        launch {
            updateState { it.copy(antiFraudLoading = true) }
            when (val result = settingsRepository.getAgreement("anti_fraud")) {
                is ApiResult.Success -> {
                    updateState { it.copy(antiFraudHtml = result.data.content, antiFraudLoading = false) }
                }
                is ApiResult.Error -> {
                    // Closes the sheet opened above, since there is no content to show.
                    updateState { it.copy(showAntiFraudSheet = false, antiFraudLoading = false) }
                    // A blank server message falls back to a fixed toast text.
                    sendEffect(GoldBarPayOrderEffect.ShowToast(result.message.ifBlank { "反诈协议获取失败" }))
                }
                else -> {
                    updateState { it.copy(showAntiFraudSheet = false, antiFraudLoading = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("反诈协议获取失败，请稍后重试"))
                }
            }
        }
    }

    /**
     * Suspends, so it must run in a coroutine; it does nothing when no agreement id is set.
     */
    private suspend fun refreshESignStatus() {
        if (!currentState.realtimeCheckout) {
            val agreementId = currentState.eSignAgreementId ?: return
            updateState { it.copy(eSignChecking = true) }
            when (val result = eSignRepository.hasCompleted(agreementId)) {
                is ApiResult.Success -> {
                    updateState { it.copy(eSignCompleted = result.data, eSignChecking = false) }
                }
                is ApiResult.Error -> {
                    updateState { it.copy(eSignCompleted = false, eSignChecking = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast(result.message.ifBlank { "签署状态校验失败，请稍后重试" }))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(eSignCompleted = false, eSignChecking = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("签署状态校验失败，请稍后重试"))
                }
                else -> updateState { it.copy(eSignCompleted = false, eSignChecking = false) }
            }
            // Keeps the non-realtime path from falling through into the realtime check.
            return
        }
        val agreementId = currentState.eSignAgreementId ?: return
        // Skips without touching state while a check or signing start is in progress, or before
        // real-name verification.
        if (currentState.eSignChecking || currentState.eSignStarting || !currentState.realNameVerified) return
        val revision = ++signingRevision
        updateState { it.copy(eSignChecking = true) }
        val result = eSignRepository.purchaseStatus(agreementId)
        // If the counter moved while waiting, say captured 3 but now 4, this response is dropped
        // and its flags are not written.
        if (revision != signingRevision) return
        // A failed request leaves the status unknown.
        val status = (result as? ApiResult.Success)?.data
        // A null status sets eSignStatusMissing and leaves both completed and pending false.
        updateState {
            it.copy(
                eSignCompleted = status == PurchaseSigningStatus.COMPLETED,
                eSignChecking = false,
                eSignPending = status == PurchaseSigningStatus.PENDING,
                eSignStatusMissing = status == null
            )
        }
    }

    companion object {
        /**
         * Casts to Success, so the caller must pass only a successful result. realtimeCheckout
         * forces the sheet open; otherwise its current visibility is kept.
         */
        private fun applyAgreement(
            result: ApiResult<Agreement>,
            realtimeCheckout: Boolean,
            state: GoldBarPayOrderState
        ): GoldBarPayOrderState = (result as ApiResult.Success).data.let { agreement ->
            state.copy(
                showAgreementSheet = realtimeCheckout || state.showAgreementSheet,
                agreementHtml = agreement.content,
                agreementLoading = false
            )
        }

        /**
         * Hides the sheet and clears loading but keeps any fetched HTML.
         */
        private fun GoldBarPayOrderState.resetAgreementState(): GoldBarPayOrderState =
            copy(showAgreementSheet = false, agreementLoading = false)
    }
}
