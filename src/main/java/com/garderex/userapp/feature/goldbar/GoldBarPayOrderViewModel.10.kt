/*
 * Drives the gold bar payment order screen: it holds GoldBarPayOrderState, loads pickup
 * reservation dates for delivery type 2, and loads the purchase agreement that can block checkout.
 * reloadPurchaseAgreement fetches the app config, caches it in appConfig and passes control to
 * loadAgreementPolicy. That method resolves the agreement for the order's metal type, then either
 * refreshes e-sign status or loads CMS agreement HTML through loadCmsAgreement. These steps share
 * signingRevision, so a config response that arrives after a newer load has started is dropped.
 * Failures reach the screen as ShowToast effects rather than as error state.
 */
package com.garderex.userapp.feature.goldbar

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.WithdrawRepository

class GoldBarPayOrderViewModel internal constructor(
    private val repository: GoldBarOrderListRepository,
    private val configApi: MiniProgramConfigApi,
    private val settingsRepository: SettingsRepository,
    private val withdrawRepository: WithdrawRepository,
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>() {

    /**
     * Config from the last successful fetch; while it is null, policy resolution sees an empty
     * metal config list.
     */
    private var appConfig: MiniProgramConfigDto? = null
    /**
     * Every agreement load increments this; a config response is applied only if the counter still
     * equals the value taken before the request.
     */
    private var signingRevision: Long = 0

    private fun switchTypeState(isMailed: Boolean, state: GoldBarPayOrderState): GoldBarPayOrderState =
        state.copy(isMailed = isMailed)

    private fun loadPickupAvailableDates() {
        val state = getCurrentState()
        // Reservation dates only apply to delivery type 2
        if (state.deliveryType != 2) return
        val detail = state.detail ?: return
        // A non-positive or missing weight4 falls back to 0.001, so the request always sends a
        // positive number; a positive BigDecimal is passed through its expanded string and parsed
        // to Double.
        val qty = state.feeTotals.weight4.takeIf { it > BigDecimal.ZERO }
        val weightValue = qty?.toStringExpanded()?.toDouble() ?: 0.001
        // Old dates are cleared and marked not loaded before the request, so dates for a previous
        // weight or metal are not shown while waiting.
        updateState { copy(pickupDateGroups = emptyList(), pickupDatesLoaded = false) }
        launch {
            // Error shows the server message or a fallback toast; result kinds other than Success,
            // Error and NetworkError leave the dates empty and not loaded.
            when (val result = withdrawRepository.getAvailableReservationDates(
                metalType = detail.metalType,
                number = weightValue,
            )) {
                is ApiResult.Success -> {
                    updateState {
                        copy(
                            pickupDateGroups = result.data,
                            pickupDatesLoaded = true,
                        )
                    }
                }
                is ApiResult.Error -> sendEffect(
                    GoldBarPayOrderEffect.ShowToast(
                        result.message.ifBlank { "获取日期失败" },
                    ),
                )
                is ApiResult.NetworkError -> sendEffect(GoldBarPayOrderEffect.ShowToast("获取日期失败"))
                else -> Unit
            }
        }
    }

    private suspend fun reloadPurchaseAgreement() {
        val metalType = (getCurrentState().detail ?: return).metalType
        // Taking a new revision here invalidates any earlier reload that is still waiting on its
        // config request.
        val revision = ++signingRevision
        // Checkout is blocked from this point; the failure branch clears only agreementLoading, so
        // agreementBlocked stays true until a later load succeeds.
        updateState {
            copy(
                eSignError = false,
                agreementLoading = true,
                agreementBlocked = true,
            )
        }
        when (val configResult = safeApiCall { configApi.getConfig() }) {
            is ApiResult.Success -> {
                // A newer reload or policy load started during the request, so this response is
                // stale and is dropped.
                if (revision != signingRevision) return
                appConfig = configResult.data
                loadAgreementPolicy(metalType)
            }
            else -> {
                if (revision != signingRevision) return
                updateState {
                    copy(
                        agreementLoading = false,
                    )
                }
                sendEffect(GoldBarPayOrderEffect.ShowToast("买金协议加载失败，请重新查询"))
            }
        }
    }

    private suspend fun loadAgreementPolicy(metalType: Int) {
        // Incrementing again makes any reload whose config request is still pending discard its
        // result instead of overwriting this policy.
        ++signingRevision
        val policy = resolveGoldBarAgreementPolicy(metalType, appConfig?.metalConfigs.orEmpty())
        // Each policy load resets signing and clears old HTML; checkout is blocked only when the
        // policy has an error and realtimeCheckout is true, so an error with realtimeCheckout
        // false leaves checkout open.
        updateState {
            copy(
                eSignError = false,
                title = policy.title,
                agreementCode = policy.agreementCode,
                eSignAgreementId = policy.eSignAgreementId,
                agreementUnavailableMessage = policy.error,
                agreementLoading = false,
                agreementSigned = false,
                agreementBlocked = policy.error != null && realtimeCheckout,
                agreementHtml = "",
            )
        }
        if (policy.error != null) return
        // An e-sign id takes precedence over a CMS code; with no id and a blank code nothing
        // further is loaded.
        if (policy.eSignAgreementId != null) {
            refreshESignStatus()
        } else if (policy.agreementCode.isNotBlank()) {
            loadCmsAgreement(policy.agreementCode, false)
        }
    }

    private suspend fun loadCmsAgreement(code: String, showSheet: Boolean) {
        // showSheet is ORed with the current flag, so it can open the sheet but never closes one
        // already shown.
        updateState {
            copy(
                showAgreementSheet = showSheet || showAgreementSheet,
                agreementContentLoading = true,
            )
        }
        when (val result = settingsRepository.getAgreement(code)) {
            is ApiResult.Success -> updateState {
                copy(
                    agreementHtml = result.data.content,
                    agreementContentLoading = false,
                    showAgreementSheet = showSheet || showAgreementSheet,
                )
            }
            is ApiResult.Error -> {
                // Every failure path clears agreementContentLoading so the spinner cannot stick;
                // any existing HTML is left unchanged.
                updateState { copy(agreementContentLoading = false) }
                sendEffect(GoldBarPayOrderEffect.ShowToast(result.message.ifBlank { "协议内容获取失败，请稍后重试" }))
            }
            is ApiResult.NetworkError -> {
                updateState { copy(agreementContentLoading = false) }
                sendEffect(GoldBarPayOrderEffect.ShowToast("协议内容获取失败，请稍后重试"))
            }
            else -> updateState { copy(agreementContentLoading = false) }
        }
    }

}
