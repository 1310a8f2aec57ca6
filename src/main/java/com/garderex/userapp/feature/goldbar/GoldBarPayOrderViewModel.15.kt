/*
 * Runs checkout for a gold-bar order through three payment routes: account balance with a
 * password, Alipay through a direct pay code, and an external cashier order created with the Yike
 * payment repository. Each submit path sets submitting in state before launching its request
 * coroutine, which blocks repeat submits. The Yike route has two phases: startYikePayment stores
 * the created order in pendingYikeOrder and asks the screen to open the cashier. A failed cashier
 * launch then comes back through handleYikeCashierLaunch, which confirms the stored order. A Yike
 * success ends with a toast and a SubmitSuccess effect built from current state.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.toSelectionKey
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository

class GoldBarPayOrderViewModel(
    private val userRepository: UserRepository,
    private val walletRepository: WalletRepository,
    private val yikePaymentRepository: YikePaymentRepository
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>() {

    /**
     * Balance payment first picks a dialog: an insufficient balance opens the insufficient-balance
     * dialog and never shows the password prompt.
     */
    private fun submitBalanceStart(s: GoldBarPayOrderState) {
        if (s.balanceInsufficient) {
            updateState { it.copy(showBalanceInsufficientDialog = true) }
            return
        }
        updateState { it.copy(showPasswordDialog = true) }
    }

    private fun submitBalanceOrder(password: String) {
        val s = currentState
        val detail = s.detail ?: return
        // Ignores the call while a request is already running, so a double tap cannot place two
        // orders.
        if (s.submitting) return
        // A fixed checkout is rejected without a message once the countdown flag is set or
        // expireMs is at or before now; for example, expireMs 1000 with a current time of 1000 is
        // rejected.
        if (s.fixedCheckout && (s.countdownExpired || detail.expireMs <= currentTimeMillis())) return
        if (!s.fixedCheckout && s.goldBarIntegralValidation.isNotBlank()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast(s.goldBarIntegralValidation))
            return
        }
        updateState {
            it.copy(
                submitting = true,
                balancePaying = true
            )
        }
        launch {
            // The snapshot s was taken before the update above, so inside the request it still
            // shows submitting as false.
            submitBalanceOrderRequest(s, password)
        }
    }

    private suspend fun refreshUserBalanceAndIntegral() {
        when (val profile = userRepository.getProfile()) {
            is ApiResult.Success -> updateState {
                it.copy(userIntegral = profile.data.integral)
            }

            else -> Unit
        }
        // 同时刷新余额
        when (val balance = walletRepository.getBalance()) {
            is ApiResult.Success -> updateState { it.copy(balance = balance.data.cashBalance / 100.0) }
            else -> Unit
        }
    }

    private fun submitAlipay(s: GoldBarPayOrderState) {
        // A blank pay code stops here with only a toast, and submitting is left unchanged.
        if (s.directPayCode.isBlank()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("暂未配置在线支付通道"))
            return
        }
        updateState { it.copy(submitting = true) }
        launch {
            submitAlipayRequest(s)
        }
    }

    private fun submitYike(s: GoldBarPayOrderState, method: YikePaymentMethod) {
        updateState { it.copy(submitting = true) }
        launch {
            submitYikeRequest(s, method)
        }
    }

    private suspend fun startYikePayment(
        businessOrderNo: String,
        method: YikePaymentMethod,
        policySceneKey: PaymentSceneKey
    ) {
        when (val created = yikePaymentRepository.createBusinessOrder(
            businessSceneKey = PaymentSceneKey.GOLD_BAR_MALL,
            businessOrderNo = businessOrderNo,
            method = method,
            policySceneKey = policySceneKey
        )) {
            is ApiResult.Success -> {
                // The order was already fulfilled when it was created, so the cashier is skipped
                // and the payment completes at once.
                if (created.data.isFulfillmentSucceeded()) {
                    completeYikePayment(businessOrderNo, method)
                } else {
                    // The order is stored before the launch effect is sent, so that
                    // confirmYikePayment can find it when the screen reports back.
                    updateState {
                        it.copy(
                            pendingYikeOrder = created.data,
                            yikeCashierPending = true,
                            yikeConfirming = false
                        )
                    }
                    sendEffect(GoldBarPayOrderEffect.LaunchYikeCashier(
                        method = method,
                        paymentNo = created.data.paymentNo,
                        checkoutToken = created.data.checkoutToken
                    ))
                }
            }

            is ApiResult.Error -> yikeFailed(created.message)
            else -> yikeFailed("在线支付发起失败，请稍后重试")
        }
    }

    private fun handleYikeCashierLaunch(opened: Boolean) {
        // When the cashier opened, there is nothing to do here. A failed launch clears the pending
        // flags and then confirms the stored order with launchFailed set.
        if (opened) return
        updateState {
            it.copy(
                yikeCashierPending = false,
                yikeConfirming = false
            )
        }
        confirmYikePayment(launchFailed = true)
    }

    private fun confirmYikePayment(launchFailed: Boolean) {
        val order = currentState.pendingYikeOrder
        // Without a stored order there is nothing to confirm, so the flow resets through
        // yikeFailed.
        if (order == null) {
            yikeFailed("支付订单信息缺失，请稍后查询金条订单")
            return
        }
        launch {
            confirmYikePaymentRequest(launchFailed, order)
        }
    }

    /**
     * This shared failure exit clears all three progress flags, so the user can submit again, and
     * then shows the message.
     */
    private fun yikeFailed(message: String) {
        updateState {
            it.copy(
                yikeCashierPending = false,
                yikeConfirming = false,
                submitting = false
            )
        }
        sendEffect(GoldBarPayOrderEffect.ShowToast(message))
    }

    private fun completeYikePayment(
        businessOrderNo: String,
        method: YikePaymentMethod
    ) {
        // The success payload is built before pendingYikeOrder and the flags are cleared, so it
        // reads the state as it was before the reset.
        val success = buildGoldBarPaymentSuccess(
            state = currentState,
            orderId = businessOrderNo,
            paymentMethod = method.toSelectionKey()
        )
        updateState {
            it.copy(
                pendingYikeOrder = null,
                yikeCashierPending = false,
                yikeConfirming = false,
                submitting = false
            )
        }
        // The toast is sent before SubmitSuccess, so it is queued ahead of the success effect.
        sendEffect(GoldBarPayOrderEffect.ShowToast("支付成功"))
        sendEffect(GoldBarPayOrderEffect.SubmitSuccess(success))
    }
}
