/*
 * Runs the gold bar pay-order screen on MVI state. It starts from either a checkout selection or
 * an order number in saved state, and tracks the chosen payment channel, real-name status and
 * purchase-agreement signing. It also builds the context that the integral-deduction controller
 * needs. Agreement actions go through state flags in a fixed priority order, so busy or pending
 * signing states block new actions.
 */
package com.garderex.userapp.feature.goldbar

import androidx.lifecycle.SavedStateHandle
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.IntegralDeductionScene
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.feature.order.IntegralDeductionContext
import com.garderex.userapp.feature.order.IntegralDeductionController
import javax.inject.Inject

class GoldBarPayOrderViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val userRepository: UserRepository,
    private val integralController: IntegralDeductionController,
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>(
    GoldBarPayOrderState(),
) {
    private val selection: GoldBarCheckoutSelection? =
        savedStateHandle.get<GoldBarCheckoutSelection>("selection")
    /**
     * An empty string when no order number was passed; a blank value counts as "no order yet".
     */
    private var orderNo: String = savedStateHandle.get<String>("orderNo").orEmpty()
    /**
     * Once set, setPayType ignores every channel change.
     */
    private var submittedCheckout: GoldBarCheckoutRequest? = null

    private fun openSubmitGuideVisible(state: GoldBarPayOrderState): GoldBarPayOrderState = state.copy(
        submitGuideVisible = true
    )

    private fun openSubmitGuideAcknowledged(state: GoldBarPayOrderState): GoldBarPayOrderState = state.copy(
        submitGuideVisible = true,
        submitGuideAcknowledged = true
    )

    /**
     * A failed profile call keeps the previous realNameVerified value. An agreement retry takes
     * precedence over an e-sign status check but is skipped while a check is already running.
     */
    suspend fun refreshComplianceStatus() {
        val result = userRepository.getProfile()
        if (result is ApiResult.Success) {
            updateState { it.copy(realNameVerified = result.data.realNameStatus == VerifyStatus.VERIFIED) }
        }
        if (currentState.agreementRetry && !currentState.eSignChecking) {
            reloadPurchaseAgreement()
        } else if (currentState.eSignAgreementId != null) {
            refreshESignStatus()
        }
    }

    /**
     * The checks run in order: in-flight e-sign returns silently, then a retry, a pending SMS
     * signing, an e-sign agreement, cached HTML, and finally a CMS load by code.
     */
    private fun openAgreement() {
        val state = currentState
        if (state.eSignChecking || state.eSignStarting) return
        if (state.agreementRetry) {
            launch { reloadPurchaseAgreement() }
            return
        }
        if (state.signingPending) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("请查看原签署短信，完成后返回本页"))
            launch { refreshESignStatus() }
            return
        }
        if (currentState.eSignAgreementId != null) {
            if (currentState.agreedAgreement) {
                sendEffect(GoldBarPayOrderEffect.ShowToast("协议已签署"))
            } else {
                startESignFlow()
            }
            return
        }
        if (currentState.agreementHtml.isNotBlank()) {
            // Reopening cached text clears agreementReadFinished, so the agreement must be read
            // again.
            updateState { it.copy(agreementOpened = true, agreementReadFinished = false) }
            return
        }
        val code = currentState.agreementCode
        if (code.isBlank()) {
            sendEffect(
                GoldBarPayOrderEffect.ShowToast(
                    currentState.agreementConfigError ?: "协议配置异常，请联系客服"
                )
            )
            return
        }
        launch { loadCmsAgreement(code, showSheet = true) }
    }

    /**
     * Ignored for fixed checkouts, after submission, and for keys missing from payChannels.
     */
    private fun setPayType(key: String) {
        val state = currentState
        if (state.fixedCheckout) return
        if (submittedCheckout != null) return
        if (state.payChannels.none { it.key == key }) return

        updateState { it.copy(selectedPayType = key) }

        // Requotes only for a fresh selection that has no order number yet.
        if (selection != null && orderNo.isBlank()) {
            refreshAppQuote()
        }

        // The "yue" key is passed to the controller as balance payment; any other channel clears
        // the integral deduction.
        val useBalance = key == "yue"
        if (useBalance) {
            integralController.contextChanged(payUseBalance = true)
        } else {
            integralController.clear()
        }
    }

    /**
     * Returns null until detail is loaded.
     */
    fun integralContext(): IntegralDeductionContext? {
        val state = currentState
        val detail = state.detail ?: return null
        val courier = if (state.deliveryType == 1) {
            state.courierList.getOrNull(state.courierIndex)
        } else {
            null
        }
        // Address and courier count only when deliveryType is 1; otherwise both are 0. payEnabled
        // is false only when "yue" is selected on a checkout that is not fixed. For example,
        // selectedPayType "yue" with fixedCheckout false gives false.
        return IntegralDeductionContext(
            scene = IntegralDeductionScene.GOLD_BAR,
            orderNo = selection?.requestId ?: orderNo,
            addressId = state.address?.id.takeIf { state.deliveryType == 1 } ?: 0L,
            goodsAmount = state.balancePayableBefore,
            baseDeductible = state.balancePayableBefore,
            logisticsCompany = courier?.expressType.takeIf { state.deliveryType == 1 } ?: 0,
            freight = state.selectedFreight,
            metalType = detail.metalType,
            userIntegral = state.userIntegral,
            payEnabled = state.selectedPayType != "yue" || state.fixedCheckout,
        )
    }
}
