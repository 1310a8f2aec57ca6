/*
 * Loads the payment methods for a gold bar order and stores them in the screen state.
 * loadPaymentPolicy fetches the policy and resolves the purchase scene for the order's metal type.
 * If that scene is not configured, it shows the gold bar mall's Yike channels instead. Otherwise
 * it adds Yike data, drops direct Alipay when there is no pay code, and checks transfer methods
 * against the scene's receiving accounts. It then builds the pay channels and the default choice.
 * It reads detail, directPayCode and transferInfo from the current state, so these must be set
 * before it runs.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.GoldBarTransferInfo
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.availableYikeChannels
import com.garderex.userapp.domain.model.purchasePaymentSceneKey
import com.garderex.userapp.domain.model.resolve
import com.garderex.userapp.domain.model.toPaymentMethodCode
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository

class GoldBarPayOrderViewModel(
    private val paymentSceneRepository: PaymentSceneRepository,
    private val yikePaymentRepository: YikePaymentRepository,
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>() {

    /**
     * Pure state copy: the direct pay code always comes from info, so a later policy load can test
     * whether direct Alipay has a code.
     */
    private fun loadTransferInfoState(
        info: GoldBarTransferInfo,
        enabled: Boolean,
        s: GoldBarPayOrderState,
    ): GoldBarPayOrderState =
        s.copy(
            directPayCode = info.directPayCode,
            transferInfo = info,
            transferConfirming = enabled,
        )

    private suspend fun loadPaymentPolicy() {
        // Clears any earlier error so the screen shows only the result of this load.
        updateState { copy(isLoading = true, errorMessage = null) }
        val r = paymentSceneRepository.getPolicy()
        when (r) {
            is ApiResult.Success -> {
                try {
                    // A missing detail throws here and ends in the catch below as a policy
                    // failure, not a crash.
                    val meta = currentState.detail
                        ?: throw IllegalArgumentException("金条订单缺少贵金属类型")
                    val key = purchasePaymentSceneKey(meta.metalType)
                    // Only these five method codes are passed to resolve as allowed for the scene.
                    val scene = resolve(
                        policy = r.data,
                        scene = key,
                        allowed = setOf(
                            PaymentMethodCode.BALANCE,
                            PaymentMethodCode.ALIPAY_DIRECT,
                            PaymentMethodCode.YIKE_ALIPAY,
                            PaymentMethodCode.ALIPAY_TRANSFER,
                            PaymentMethodCode.BANK_TRANSFER,
                        ),
                    )
                    // Scene not configured: fall back to the Yike channels of the gold bar mall.
                    if (!scene.configured) {
                        val projectionResult = yikePaymentRepository.getProjection()
                        // If the projection call fails, the list is empty and the screen shows no
                        // methods, with no error message.
                        val fallback = if (projectionResult is ApiResult.Success) {
                            availableYikeChannels(
                                projection = projectionResult.data,
                                scene = PaymentSceneKey.GOLD_BAR_MALL,
                            ).map { channel ->
                                PaymentMethodPolicy(
                                    code = channel.paymentMethod.toPaymentMethodCode(),
                                    name = channel.displayName,
                                    stage = PaymentMethodAvailability.AVAILABLE,
                                    enabled = true,
                                    managedByYike = false,
                                    approvalThreshold = null,
                                    feePercent = channel.feeRatePercent,
                                    expireMinutes = channel.expireMinutes,
                                )
                            }
                        } else {
                            emptyList()
                        }
                        // This path sets only these fields, so payChannels and selectedPay keep
                        // their earlier values.
                        updateState {
                        copy(
                            directPayEnabled = false,
                            payments = fallback,
                            isLoading = false,
                        )
                    }
                    return
                    }
                    var runtime = scene.methods
                    if (runtime.any { it.code == PaymentMethodCode.YIKE_ALIPAY }) {
                        // The projection is fetched only when a Yike method is present; a failed
                        // call passes null rather than stopping the load.
                        val projectionResult = yikePaymentRepository.getProjection()
                        runtime = resolveGoldBarPaymentMethods(
                            methods = runtime,
                            scene = key,
                            yikeProjection = (projectionResult as? ApiResult.Success)?.data,
                        )
                    }
                    // Direct Alipay needs a pay code; without one it is hidden.
                    if (runtime.any { it.code == PaymentMethodCode.ALIPAY_DIRECT }) {
                        // Reads the code already in state, so it must be loaded first, for example
                        // through loadTransferInfoState.
                        if (currentState.directPayCode.isBlank()) {
                            runtime = runtime.filterNot { it.code == PaymentMethodCode.ALIPAY_DIRECT }
                        }
                    }
                    val visibleMethods = runtime.map { it.code }.toSet()
                    if (PaymentMethodCode.ALIPAY_TRANSFER !in visibleMethods &&
                        PaymentMethodCode.BANK_TRANSFER !in visibleMethods
                    ) {
                        // With no transfer method shown, the account details are removed so old
                        // accounts are not displayed; a null transferInfo stays null.
                        val info = currentState.transferInfo
                        updateState {
                            copy(transferInfo = info?.copy(alipayAccount = null, bankInfo = null))
                        }
                    } else {
                        val accountsResult = paymentSceneRepository.getAccounts(key)
                        // Any result other than success throws, so the catch turns an account
                        // failure into a failure of the whole policy load.
                        val accounts = when (accountsResult) {
                            is ApiResult.Success -> accountsResult.data
                            is ApiResult.Error -> throw IllegalArgumentException(accountsResult.message)
                            else -> throw IllegalArgumentException("收款账户加载失败，请重试")
                        }
                        val visibleTransferMethods = applySceneTransferAccounts(
                            accounts = accounts,
                            allowed = visibleMethods,
                        )
                        // Non-transfer methods are always kept, and a transfer method is kept only
                        // if the accounts support it. Example: runtime {BALANCE, ALIPAY_TRANSFER,
                        // BANK_TRANSFER} with visibleTransferMethods {BANK_TRANSFER} gives
                        // {BALANCE, BANK_TRANSFER}.
                        runtime = runtime.filter {
                            it.code !in setOf(
                                PaymentMethodCode.ALIPAY_TRANSFER,
                                PaymentMethodCode.BANK_TRANSFER,
                            ) || it.code in visibleTransferMethods
                        }
                    }
                    // Takes the first method marked default; if none is marked, the earlier
                    // selectedPay is kept below.
                    val selected = runtime.firstOrNull { it.isDefault }?.code?.toGoldBarPayKey()
                    // Channels are built from the filtered runtime list, so methods hidden above
                    // never appear as channels.
                    val payChannels = toGoldBarPayChannels(
                        policy = runtime,
                        onlinePaymentIsOpen = currentState.onlinePaymentIsOpen,
                        directPayCode = currentState.directPayCode,
                        balancePayEnabled = currentState.balancePayEnabled,
                    )
                    updateState {
                        copy(
                            isLoading = false,
                            payments = runtime,
                            payChannels = payChannels,
                            selectedPay = selected ?: selectedPay,
                        )
                    }
                } catch (e: IllegalArgumentException) {
                    // Only IllegalArgumentException is caught; its message passes through
                    // toSafeUserMessage, with a default text to fall back on.
                    paymentPolicyFailed(e.message.toSafeUserMessage("支付方式加载失败，请稍后重试"))
                }
            }
            is ApiResult.Error -> {
                // A policy request error shows the repository's message as it is.
                paymentPolicyFailed(r.message)
            }
            else -> {
                paymentPolicyFailed("支付方式加载失败，请重试")
            }
        }
    }

}
