/*
 * Runs the deposit-payment screen for a group-buy reservation as an MVI view model. UI events
 * enter through handleEvent and update the state or start coroutines on the io dispatcher. Those
 * coroutines load the product detail, balance and agreement, then take a payment through deposit,
 * an optional Alipay SDK step and callback, and order creation. Results come back as state copies
 * and one-shot effects. The paying, paymentCompleted and showPassword flags, with two private
 * guards, keep payment, password and exit steps from overlapping or repeating.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.GroupBuyRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository

/**
 * purchaseQuantity is clamped with coerceAtLeast(1), so a passed 0 or -3 enters the state as 1.
 */
class GroupBuyDepositViewModel(
    val activityId: Long,
    pinkOrderId: String,
    purchaseQuantity: Int,
    selectedSpecId: String,
    private val repository: GroupBuyRepository,
    private val walletRepository: WalletRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository,
    private val alipayPayment: AlipayPayment,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<GroupBuyDepositState, GroupBuyDepositEvent, GroupBuyDepositEffect>(
    GroupBuyDepositState(
        purchaseQuantity = purchaseQuantity.coerceAtLeast(1),
        pinkOrderId = pinkOrderId,
        selectedSpecId = selectedSpecId,
    ),
    dispatchers,
) {
    /**
     * Makes Load run once. load() clears it only when the product detail fails, so a later Load
     * event retries.
     */
    private var loaded = false
    /**
     * Never reset, so only the first CancelReservation releases or navigates, and repeated back
     * presses do nothing.
     */
    private var exitRequested = false

    override fun handleEvent(event: GroupBuyDepositEvent) {
        when (event) {
            GroupBuyDepositEvent.Load -> {
                if (!loaded) {
                    loaded = true
                    load()
                }
            }
            is GroupBuyDepositEvent.SelectPayment -> updateState { copy(paymentMethod = event.method) }
            GroupBuyDepositEvent.ToggleAgreement -> updateState { copy(agreementChecked = !agreementChecked) }
            GroupBuyDepositEvent.OpenAgreement -> updateState { copy(showAgreement = true) }
            GroupBuyDepositEvent.CloseAgreement -> updateState { copy(showAgreement = false) }
            GroupBuyDepositEvent.ConfirmAgreement -> updateState { copy(agreementChecked = true, showAgreement = false) }
            GroupBuyDepositEvent.Pay -> requestPayment()
            is GroupBuyDepositEvent.SubmitPassword -> onPayPasswordVerified()
            GroupBuyDepositEvent.DismissPassword -> updateState { copy(showPassword = false) }
            GroupBuyDepositEvent.CancelReservation -> cancelReservation()
        }
    }

    /**
     * The three requests run one after another in one coroutine. Balance and agreement are still
     * fetched when the detail fails, and their failures leave the earlier state values untouched.
     */
    private fun load() {
        updateState { copy(loading = true) }
        launch(dispatchers.io) {
            when (val result = repository.getProductDetail(activityId)) {
                is ApiResult.Success -> updateState { copy(detail = result.data, loading = false) }
                else -> {
                    loaded = false
                    updateState { copy(loading = false) }
                    message(result.messageOr("加载团购信息失败"))
                }
            }
            when (val result = walletRepository.getBalance()) {
                is ApiResult.Success -> updateState { copy(balanceFen = result.data.cashBalance.fen) }
                else -> Unit
            }
            when (val result = settingsRepository.getAgreement("tg_dj")) {
                is ApiResult.Success -> updateState { copy(agreementHtml = result.data.content) }
                else -> Unit
            }
        }
    }

    /**
     * Checks run in this order: an in-flight payment, the agreement, the reservation id, then the
     * balance. The first failing check shows its message and stops.
     */
    private fun requestPayment() {
        val state = currentState
        if (state.paying) return
        if (!state.agreementChecked) {
            message("请先同意定金支付协议")
            return
        }
        if (state.pinkOrderId.isBlank()) {
            message("团购预占单号缺失")
            return
        }
        // With no detail loaded yet, moneyFen receives null. processPayment later refuses to pay
        // without a detail anyway.
        val depositFen = moneyFen(state.detail?.depositAmountYuan)
        // Example: with balanceFen 5000 and a deposit of 8000 fen, a balance payment stops here.
        // Other methods skip the comparison.
        if (
            state.paymentMethod == GroupBuyPayMethod.BALANCE &&
            state.balanceFen < depositFen
        ) {
            message("余额不足，请选择其他支付方式或充值")
            return
        }
        // A balance payment must pass the password dialog, whose SubmitPassword leads to
        // processPayment. Every other method goes straight there.
        if (state.paymentMethod == GroupBuyPayMethod.BALANCE) {
            updateState { copy(showPassword = true) }
        } else {
            processPayment()
        }
    }

    private fun onPayPasswordVerified() {
        // Runs only while the dialog is open and nothing is paying, so a stray or repeated submit
        // cannot start a second payment.
        if (!currentState.showPassword || currentState.paying) return
        updateState { copy(showPassword = false) }
        processPayment()
    }

    private fun processPayment() {
        // The coroutine uses this snapshot throughout, so a payment method changed mid-flight does
        // not affect this payment.
        val state = currentState
        val detail = state.detail ?: run {
            message("团购信息缺失")
            return
        }
        // Set before launching so the guards in requestPayment and onPayPasswordVerified block
        // double taps. Every exit path below clears it again.
        updateState { copy(paying = true) }
        launch(dispatchers.io) {
            when (val paymentResult = repository.payDeposit(state.paymentMethod.value, state.pinkOrderId, detail.product.id.toString())) {
                is ApiResult.Success -> {
                    // 支付宝：先调起 SDK，再回调后端确认，最后才建单
                    if (state.paymentMethod == GroupBuyPayMethod.ALIPAY) {
                        val orderInfo = paymentResult.data.orderInfo
                        if (orderInfo.isBlank()) {
                            updateState { copy(paying = false) }
                            message("支付参数缺失")
                            return@launch
                        }
                        when (val alipayResult = alipayPayment.pay(orderInfo)) {
                            // Processing is treated like Success, and the backend callback decides
                            // whether the deposit went through.
                            AlipayResult.Success, AlipayResult.Processing -> {
                                val callbackResult = repository.callbackDeposit(
                                    state.paymentMethod.value,
                                    state.pinkOrderId,
                                    detail.product.id.toString(),
                                )
                                if (callbackResult !is ApiResult.Success) {
                                    updateState { copy(paying = false) }
                                    message(callbackResult.messageOr("支付回调失败，请稍后查看订单"))
                                    return@launch
                                }
                            }
                            AlipayResult.Cancelled -> {
                                updateState { copy(paying = false) }
                                message("支付已取消")
                                return@launch
                            }
                            is AlipayResult.Failure -> {
                                updateState { copy(paying = false) }
                                message(alipayResult.message.ifBlank { "支付失败" })
                                return@launch
                            }
                        }
                    }
                    // Non-Alipay methods reach this call right after payDeposit succeeds. Alipay
                    // reaches it only after the SDK and callback both succeed.
                    when (val orderResult = repository.createOrder(activityId, state.pinkOrderId, state.paymentMethod.value, state.purchaseQuantity, state.selectedSpecId)) {
                        is ApiResult.Success -> {
                            // paymentCompleted tells cancelReservation not to release the
                            // reservation after a paid order.
                            updateState { copy(paying = false, paymentCompleted = true) }
                            message("支付成功")
                            sendEffect(GroupBuyDepositEffect.NavigateOrders)
                        }
                        else -> {
                            updateState { copy(paying = false) }
                            message(orderResult.messageOr("创建订单失败，请重试"))
                        }
                    }
                }
                else -> {
                    updateState { copy(paying = false) }
                    message(paymentResult.messageOr("支付失败，请重试"))
                }
            }
        }
    }

    /**
     * Before payment completes, the reservation is released with the state's quantity and spec.
     * Navigation back follows whatever releaseReservation returns.
     */
    private fun cancelReservation() {
        if (exitRequested) return
        exitRequested = true
        val state = currentState
        if (state.paymentCompleted) {
            sendEffect(GroupBuyDepositEffect.NavigateBack)
            return
        }
        launch(dispatchers.io) {
            repository.releaseReservation(activityId, state.purchaseQuantity, state.selectedSpecId)
            sendEffect(GroupBuyDepositEffect.NavigateBack)
        }
    }

    /**
     * Routes every user-facing text through the ShowMessage effect rather than the state.
     */
    private fun message(text: String) = sendEffect(GroupBuyDepositEffect.ShowMessage(text))
}
