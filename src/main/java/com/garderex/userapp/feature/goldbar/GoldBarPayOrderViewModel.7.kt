/*
 * Drives a two-step gold bar payment order screen through an MVI view model: step 1 validates the
 * delivery choice and fetches a price preview, and step 2 is reached only once that preview is
 * ready. Delivery type and courier changes reset the preview flags, advance a generation counter
 * and request a new preview. Loaded payment channels and transfer accounts are folded into state.
 * A countdown job ends the order with a toast and a back request when time runs out.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.domain.model.GoldBarTransferInfo
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentSceneAccounts
import com.garderex.userapp.domain.model.TransferAccount
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class GoldBarPayOrderViewModel : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>(
    GoldBarPayOrderState(),
) {
    /**
     * Holds the single running countdown so that a restart can cancel the previous loop before
     * launching a new one.
     */
    private var countdownJob: Job? = null
    /**
     * Advanced each time the delivery type or courier changes, so every preview request belongs to
     * a numbered round.
     */
    private var pricePreviewGeneration: Long = 0
    /**
     * While non-null, setDeliveryType and setCourierIndex ignore all input, just as they do for a
     * fixed checkout.
     */
    private var submittedCheckout: GoldBarCheckoutRequest? = null

    /**
     * Applies loaded pay channels: keeps the preferred key while it is still offered,
     * otherwise falls back to the first channel.
     */
    private fun GoldBarPayOrderState.withPaymentChannels(
        preferredKey: String?,
        channels: List<GoldBarPayChannel>,
        availableChannels: List<GoldBarPayChannel>,
    ): GoldBarPayOrderState {
        // The preferred key is checked against channels, while availableChannels is stored
        // unchanged. For example, preferred "b" with channels [a, c] selects "a". An empty channel
        // list selects "" and sets a no-channel error.
        val selectedKey = preferredKey?.takeIf { key -> channels.any { it.key == key } }
            ?: channels.firstOrNull()?.key ?: ""
        return copy(
            selectedPayKey = selectedKey,
            paymentPolicyLoaded = true,
            availableChannels = availableChannels,
            paymentPolicyLoading = false,
            paymentPolicyError = if (channels.isEmpty()) "当前暂无可用支付方式" else null,
        )
    }

    /**
     * Returns only the methods that are both allowed and backed by a complete account. It also
     * replaces the transfer accounts in state.
     */
    private fun applySceneTransferAccounts(
        accounts: PaymentSceneAccounts,
        allowedMethods: Set<PaymentMethodCode>,
    ): Set<PaymentMethodCode> {
        fun account(method: PaymentMethodCode): TransferAccount? {
            if (method !in allowedMethods) return null
            val item = accounts.methods.firstOrNull { it.method == method } ?: return null
            val bank = method == PaymentMethodCode.BANK_TRANSFER
            val account = if (bank) item.cardNumber else item.account
            // Bank transfers use a fixed transfer code.
            val transferCode = if (bank) "sihu" else item.transferCode
            // A method with a blank holder name, account or transfer code is treated as absent, as
            // if it were not configured at all.
            if (item.username.isBlank() || account.isBlank() || transferCode.isBlank()) return null
            return TransferAccount(
                isBank = bank,
                account = account,
                name = item.username,
                bank = item.bankName,
                transferCode = transferCode,
                accountRef = item.accountRef,
            )
        }

        // The direct-pay code, agreement code and metal name are carried over from the current
        // transfer info. They become empty when there is none yet.
        val currentTransfer = currentState.transferInfo
        val nextTransfer = GoldBarTransferInfo(
            alipay = account(PaymentMethodCode.ALIPAY_TRANSFER),
            bankCard = account(PaymentMethodCode.BANK_TRANSFER),
            directPayCode = currentTransfer?.directPayCode.orEmpty(),
            agreementCode = currentTransfer?.agreementCode.orEmpty(),
            metalDisplayName = currentTransfer?.metalDisplayName.orEmpty(),
        )
        updateState {
            copy(
                transferInfo = nextTransfer,
                alipayUnavailableForDirectPay = nextTransfer.alipay == null && nextTransfer.bankCard != null,
            )
        }
        return buildSet {
            if (nextTransfer.alipay != null) add(PaymentMethodCode.ALIPAY_TRANSFER)
            if (nextTransfer.bankCard != null) add(PaymentMethodCode.BANK_TRANSFER)
        }
    }

    /**
     * Clears the selection and channels but still marks the policy as loaded. A blank message
     * falls back to the same default text in both state and toast.
     */
    private fun paymentPolicyFailed(message: String) {
        updateState {
            copy(
                selectedPayKey = "",
                paymentPolicyLoaded = true,
                availableChannels = emptyList(),
                paymentPolicyLoading = false,
                paymentPolicyError = message.ifBlank { "支付方式加载失败，请重试" },
            )
        }
        sendEffect(GoldBarPayOrderEffect.ShowToast(message.ifBlank { "支付方式加载失败，请重试" }))
    }

    private fun startCountdown(expireMs: Long, serverExpired: Boolean) {
        countdownJob?.cancel()
        // Nothing is launched when there is no expiry time unless the server already reports
        // expiry. In that case the loop still runs so the timeout path can fire.
        if (expireMs <= 0L && !serverExpired) return
        countdownJob = launch {
            while (true) {
                updateState {
                    copy(secondsLeft = goldBarCountdownSec(expireMs))
                }
                // Reads the value written just above, so the exit check uses the freshly computed
                // seconds. The timeout flow is entered in the same tick that reaches zero.
                if (currentState.secondsLeft <= 0) {
                    // A server-side expiry waits 1.5 s after the toast before requesting back,
                    // which gives the message time to be seen. A local expiry requests back at
                    // once.
                    if (serverExpired) {
                        sendEffect(GoldBarPayOrderEffect.ShowToast("支付已超时，正在刷新订单状态"))
                        delay(1_500)
                        sendEffect(GoldBarPayOrderEffect.RequestBack)
                        return@launch
                    }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("支付已超时"))
                    sendEffect(GoldBarPayOrderEffect.RequestBack)
                    return@launch
                }
                delay(1_000)
            }
        }
    }

    private fun goPrevStep() {
        val step = currentState.currentStep
        // Any step above 1 returns directly to step 1, not to the step before it.
        if (step <= 1) return
        updateState { copy(currentStep = 1) }
    }

    private fun goNextStep() {
        when (currentState.currentStep) {
            1 -> {
                if (currentState.deliveryMinimumWeights == null) {
                    sendEffect(GoldBarPayOrderEffect.ShowToast("履约克重配置未就绪，请重试"))
                    return
                }
                if (currentState.deliveryType !in 1..3) {
                    sendEffect(GoldBarPayOrderEffect.ShowToast("请选择履约方式"))
                    return
                }
                // A restricted minimum weight only allows storage delivery.
                if (currentState.restrictedDeliveryMinimumWeight > 0.0 && currentState.deliveryType in 1..2) {
                    // Captured before the state update so the toast shows the restriction message
                    // that applied to the rejected choice.
                    val restrictMessage = currentState.restrictedDeliveryMessage
                    // Bumping the generation and clearing both preview flags before refreshing
                    // means the preview being asked for is the one for the forced storage type 3.
                    pricePreviewGeneration += 1
                    updateState {
                        copy(
                            deliveryType = 3,
                            pricePreviewLoading = false,
                            pricePreviewReady = false,
                        )
                    }
                    sendEffect(GoldBarPayOrderEffect.ShowToast(restrictMessage))
                    refreshPricePreview()
                    return
                }
                val (ok, message) = validateGoldBarStep2(
                    currentState.deliveryType,
                    currentState.address != null,
                    currentState.receiverName,
                    currentState.receiverPhone,
                    currentState.pickupReservationDate,
                )
                if (!ok) {
                    sendEffect(GoldBarPayOrderEffect.ShowToast(message))
                    return
                }
                when {
                    // A pending preview blocks progress, so repeated taps cannot skip ahead on a
                    // stale price.
                    currentState.pricePreviewLoading -> {
                        sendEffect(GoldBarPayOrderEffect.ShowToast("价格计价中，请稍后"))
                        return
                    }
                }
                when {
                    // A ready preview advances to step 2. Otherwise this tap only starts a
                    // preview, and the user must tap again once it is ready.
                    currentState.pricePreviewReady -> {
                        updateState { copy(currentStep = 2) }
                    }
                    else -> refreshPricePreview()
                }
            }
            else -> Unit
        }
    }

    private fun setDeliveryType(type: Int) {
        when {
            // Checks run in order: locked checkout, deposit-only orders that accept just type 3,
            // then the 1 to 3 range.
            currentState.fixedCheckout || submittedCheckout != null -> return
            currentState.depositOnly && type != 3 -> return
            type !in listOf(1, 2, 3) -> return
            else -> Unit
        }
        if (currentState.deliveryMinimumWeights == null) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("履约克重配置未就绪，请重试"))
            return
        }
        if (currentState.restrictedDeliveryMinimumWeight > 0.0 && type in 1..2) {
            sendEffect(GoldBarPayOrderEffect.ShowToast(currentState.restrictedDeliveryMessage))
            return
        }
        when (currentState.deliveryType) {
            type -> {
                // Reselecting the current type only retries a preview that is neither loading nor
                // ready, for example one that failed.
                if (currentState.pricePreviewLoading || currentState.pricePreviewReady) return
                refreshPricePreview()
            }
            else -> {
                pricePreviewGeneration++
                updateState {
                    copy(
                        deliveryType = type,
                        pricePreviewLoading = false,
                        pricePreviewReady = false,
                    )
                }
                refreshPricePreview()
            }
        }
    }

    /**
     * Courier choice applies only to delivery type 1 and ignores indexes outside courierList.
     * Reselecting the same index follows the same retry-only rule as delivery type.
     */
    private fun setCourierIndex(index: Int) {
        when {
            currentState.fixedCheckout || submittedCheckout != null -> return
            currentState.deliveryType != 1 -> return
            index !in currentState.courierList.indices -> return
            else -> Unit
        }
        when (currentState.courierIndex) {
            index -> {
                if (currentState.pricePreviewLoading || currentState.pricePreviewReady) return
                refreshPricePreview()
            }
            else -> {
                pricePreviewGeneration++
                updateState {
                    copy(
                        courierIndex = index,
                        pricePreviewLoading = false,
                        pricePreviewReady = false,
                    )
                }
                refreshPricePreview()
            }
        }
    }

}
