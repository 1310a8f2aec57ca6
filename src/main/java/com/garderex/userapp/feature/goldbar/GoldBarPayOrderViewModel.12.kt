/*
 * Drives the gold-bar pay-order screen's agreement, e-sign and guide steps on an MVI base. Private
 * handlers read currentState, change it through copy-based updateState and emit one-off effects
 * such as toasts and navigation. The agreement toggle picks one of four actions: open the
 * agreement, start e-signing, report a config error, or flip the agreed flag. Network work runs in
 * launch coroutines, with state flags marking requests in flight. Audit tips and the submit guide
 * both come from settingsRepository.getAgreement under fixed keys.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.ESignRepository
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.domain.repository.SettingsRepository

class GoldBarPayOrderViewModel(
    private val repository: GoldBarOrderListRepository,
    private val settingsRepository: SettingsRepository,
    private val eSignRepository: ESignRepository
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>() {

    private fun toggleAgreement() {
        // The checks run in order and the first match wins. With realtimeCheckout true and an
        // e-sign id set, tapping always opens the agreement, even if it is already agreed.
        if (
            currentState.realtimeCheckout &&
            (currentState.agreementRetry || currentState.eSignAgreementId != null)
        ) {
            openAgreement()
            return
        }
        // Outside realtime checkout, an e-sign agreement can only be started while not yet agreed,
        // and tapping never unchecks it.
        if (currentState.eSignAgreementId != null) {
            if (!currentState.agreedAgreement) {
                startESignFlow()
            }
            return
        }
        if (currentState.agreementCode.isBlank()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast(currentState.agreementConfigError ?: "协议配置异常，请联系客服"))
            return
        }
        // Until the agreement HTML is loaded, a tap opens the agreement instead of toggling, so
        // the flag only flips once text exists.
        if (currentState.agreementHtml.isBlank()) {
            openAgreement()
            return
        }
        updateState { it.copy(agreedAgreement = !it.agreedAgreement) }
    }

    private fun startESignFlow() {
        // A second tap while a start request or status check is in flight is ignored.
        if (currentState.eSignStarting || currentState.eSignChecking) return
        if (!currentState.realNameVerified) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("请先完成实名认证后再继续买金"))
            sendEffect(GoldBarPayOrderEffect.NavigateIdentityVerification)
            return
        }
        val agreementId = currentState.eSignAgreementId ?: run {
            sendEffect(GoldBarPayOrderEffect.ShowToast("协议配置异常，请联系客服"))
            return
        }
        // The flag is set before launching, so repeat taps hit the guard above during the request.
        updateState { it.copy(eSignStarting = true) }
        launch {
            when (val response = eSignRepository.start(agreementId)) {
                is ApiResult.Success -> {
                    // signingPending mirrors realtimeCheckout, so it is only true in realtime
                    // checkout.
                    updateState { it.copy(signingPending = it.realtimeCheckout) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("请查看签署短信，完成后返回本页"))
                }
                is ApiResult.Error -> {
                    val msg = response.message.ifBlank { "发起签署失败，请稍后重试" }
                    sendEffect(GoldBarPayOrderEffect.ShowToast(msg))
                }
                is ApiResult.NetworkError -> {
                    sendEffect(GoldBarPayOrderEffect.ShowToast("发起签署失败，请稍后重试"))
                }
                else -> {}
            }
            // The flag is cleared after every outcome, including result types that fall into the
            // empty else branch.
            updateState { it.copy(eSignStarting = false) }
            // A status refresh runs whenever realtime checkout still has signing pending, which a
            // successful start sets.
            if (currentState.realtimeCheckout && currentState.signingPending) {
                refreshESignStatus()
            }
        }
    }

    private suspend fun loadAuditTips() {
        // Any non-success result is ignored, so auditTipsHtml keeps its previous value.
        when (val response = settingsRepository.getAgreement("buyGoldAuditTips")) {
            is ApiResult.Success -> {
                updateState { it.copy(auditTipsHtml = response.data.content) }
            }
            else -> {}
        }
    }

    private fun openSubmitGuide() {
        // Guide HTML that is already loaded is reused without refetching.
        if (currentState.submitGuideHtml.isNotBlank()) {
            updateState { it.copy(submitGuide = true) }
            return
        }
        // The guide opens in a loading state before the fetch completes.
        updateState { it.copy(submitGuide = true, submitGuideHtml = "", submitGuideLoading = true) }
        launch {
            val result = settingsRepository.getAgreement("gb_mall_submit_guide")
            when (result) {
                is ApiResult.Success -> {
                    val html = result.data.content
                    // Blank content is treated like a failure: the guide closes and a toast
                    // explains why.
                    if (html.isBlank()) {
                        updateState { it.copy(submitGuide = false, submitGuideLoading = false) }
                        sendEffect(GoldBarPayOrderEffect.ShowToast("暂无操作指引"))
                    } else {
                        updateState { it.copy(submitGuideHtml = html, submitGuideLoading = false) }
                    }
                }
                is ApiResult.Error -> {
                    updateState { it.copy(submitGuide = false, submitGuideLoading = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast(result.message.ifBlank { "指引加载失败，请稍后重试" }))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(submitGuide = false, submitGuideLoading = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("指引加载失败，请稍后重试"))
                }
                else -> {
                    updateState { it.copy(submitGuide = false, submitGuideLoading = false) }
                }
            }
        }
    }
}
