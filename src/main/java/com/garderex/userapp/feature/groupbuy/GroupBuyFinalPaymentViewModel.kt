/*
 * Drives the final-payment screen of a group-buy order: it loads the order, the user's addresses,
 * the wallet balance and the cloud-processing agreement text, then lets the user pick an address,
 * an express option and a payment method before paying. Screen events enter through handleEvent
 * and change one immutable state through updateState, while messages and navigation leave as
 * one-off effects. Paying runs payFinal, an optional Alipay step, then callbackFinal on the IO
 * dispatcher, and the paying flag blocks re-entry meanwhile. When the state reports insufficient
 * material, payment is diverted into a top-up flow handled by MaterialTopUpCoordinator.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.domain.repository.GoldQuoteRepository
import com.garderex.userapp.domain.repository.GroupBuyRepository
import com.garderex.userapp.domain.repository.LockPriceRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCoordinator
import com.garderex.userapp.feature.materialtopup.MaterialTopUpPrepareResult
import com.garderex.userapp.feature.materialtopup.MaterialTopUpRequest
import com.garderex.userapp.feature.materialtopup.MaterialTopUpSubmitResult

/**
 * The default coordinator is built from the same wallet, quote and user dependencies given to this
 * view model, with its last three arguments null; passing a coordinator replaces it.
 * initialSelectedAddressId is read only by load.
 */
class GroupBuyFinalPaymentViewModel(
    val pinkId: Long,
    private val repository: GroupBuyRepository,
    private val userRepository: UserRepository,
    private val walletRepository: WalletRepository,
    private val settingsRepository: SettingsRepository,
    private val lockPriceRepository: LockPriceRepository,
    private val goldQuoteWsClient: GoldQuoteWsClient,
    private val goldQuoteRepository: GoldQuoteRepository,
    private val alipayPayment: AlipayPayment,
    private val initialSelectedAddressId: Long? = null,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val materialTopUpCoordinator: MaterialTopUpCoordinator = MaterialTopUpCoordinator(
        walletRepository,
        goldQuoteWsClient,
        goldQuoteRepository,
        userRepository,
        null,
        null,
        null
    ),
) : MviViewModel<GroupBuyFinalPaymentState, GroupBuyFinalPaymentEvent, GroupBuyFinalPaymentEffect>(
    GroupBuyFinalPaymentState(),
    dispatchers,
) {
    override fun handleEvent(event: GroupBuyFinalPaymentEvent) {
        when (event) {
            // Load is ignored while loading is already true, so repeated Load events do not start
            // parallel fetches.
            GroupBuyFinalPaymentEvent.Load -> if (!currentState.loading) load()
            is GroupBuyFinalPaymentEvent.RefreshAddresses -> refreshAddresses(event.selectedAddressId)
            GroupBuyFinalPaymentEvent.OpenAddresses -> updateState { it.copy(showAddressSheet = true) }
            GroupBuyFinalPaymentEvent.CloseAddresses -> updateState { it.copy(showAddressSheet = false) }
            is GroupBuyFinalPaymentEvent.SelectAddress -> selectAddress(event.addressId)
            GroupBuyFinalPaymentEvent.OpenExpress -> updateState { it.copy(showExpressSheet = true) }
            GroupBuyFinalPaymentEvent.CloseExpress -> updateState { it.copy(showExpressSheet = false) }
            is GroupBuyFinalPaymentEvent.SelectExpress -> selectExpress(event.option)
            is GroupBuyFinalPaymentEvent.SelectPayment -> updateState { it.copy(paymentMethod = event.method) }
            // Toggle flips the checkbox, whereas ConfirmAgreement below always closes the dialog
            // and forces the checkbox to true.
            GroupBuyFinalPaymentEvent.ToggleAgreement -> updateState { it.copy(agreementChecked = !it.agreementChecked) }
            GroupBuyFinalPaymentEvent.OpenAgreement -> updateState { it.copy(showAgreement = true) }
            GroupBuyFinalPaymentEvent.CloseAgreement -> updateState { it.copy(showAgreement = false) }
            GroupBuyFinalPaymentEvent.ConfirmAgreement -> updateState { it.copy(showAgreement = false, agreementChecked = true) }
            GroupBuyFinalPaymentEvent.ShowWeights -> updateState { it.copy(showWeights = true) }
            GroupBuyFinalPaymentEvent.HideWeights -> updateState { it.copy(showWeights = false) }
            // Pay goes through every check in requestPayment. SubmitPassword continues only when
            // the password sheet is open and no payment is running.
            GroupBuyFinalPaymentEvent.Pay -> requestPayment()
            is GroupBuyFinalPaymentEvent.SubmitPassword -> onPayPasswordVerified()
            GroupBuyFinalPaymentEvent.DismissPassword -> updateState { it.copy(showPassword = false) }
            GroupBuyFinalPaymentEvent.TopUpMaterial -> requestTopUp()
            GroupBuyFinalPaymentEvent.ConfirmTopUp -> confirmTopUp()
            GroupBuyFinalPaymentEvent.DismissTopUp -> updateState { it.copy(showTopUpConfirm = false, topUpConfirmation = null) }
        }
    }

    private fun load() {
        // On failure, loading is cleared and the rest is skipped. The order is stored before
        // addresses are fetched, so loadAddresses can fall back to the order's addressId.
        updateState { it.copy(loading = true) }
        launch(dispatchers.io) {
            val orderResult = repository.getPinkDetail(pinkId)
            if (orderResult !is ApiResult.Success) {
                updateState { it.copy(loading = false) }
                message(orderResult.messageOr("加载团购订单失败"))
                return@launch
            }
            updateState { it.copy(order = orderResult.data, loading = false) }
            loadAddresses(initialSelectedAddressId)
            // A failed balance or agreement fetch is ignored silently, leaving the previous value
            // in state.
            when (val balance = walletRepository.getBalance()) {
                is ApiResult.Success -> updateState { it.copy(balanceFen = balance.data.cashBalance.fen) }
                else -> Unit
            }
            when (val agreement = settingsRepository.getAgreement("cloudProcAgree")) {
                is ApiResult.Success -> updateState { it.copy(agreementHtml = agreement.data.content) }
                else -> Unit
            }
        }
    }

    private fun refreshAddresses(selectedAddressId: Long?) {
        launch(dispatchers.io) {
            // With no id in the event, the current selection is kept. A selection of 0 means none,
            // so takeIf turns it into null and the fallback chain chooses: the order's address,
            // then the default, then the first.
            loadAddresses(selectedAddressId ?: currentState.selectedAddressId.takeIf { it > 0 })
            // The express fee depends on the address, so the total is quoted again whenever an
            // express option is already chosen.
            if (currentState.selectedExpress != null) recalculateTotal()
        }
    }

    private suspend fun loadAddresses(preferredAddressId: Long?) {
        when (val result = userRepository.getAddresses()) {
            is ApiResult.Success -> {
                val addresses = result.data
                // With no order loaded this is 0L.
                val orderAddressId = currentState.order?.addressId ?: 0L
                // Prefer the requested address, then the order's address, then the default, then the first one.
                val defaultOrFirst = addresses.firstOrNull { address -> address.id == preferredAddressId }
                    ?: addresses.firstOrNull { address -> address.id == orderAddressId }
                    ?: addresses.firstOrNull { address -> address.isDefault }
                    ?: addresses.firstOrNull()
                // An empty list leaves selectedAddressId at 0L, which selectExpress and
                // requestPayment treat as no address chosen.
                updateState { it.copy(addresses = addresses, selectedAddressId = defaultOrFirst?.id ?: 0L) }
            }
            else -> message(result.messageOr("刷新地址失败"))
        }
    }

    private fun selectAddress(addressId: Long) {
        updateState { it.copy(selectedAddressId = addressId, showAddressSheet = false) }
        // recalculateTotal reads the address from currentState, so the state is updated first.
        if (currentState.selectedExpress != null) recalculateTotal()
    }

    private fun selectExpress(option: GroupBuyExpressOption) {
        // A fee quote needs an address, so the address sheet opens in place of the express sheet.
        if (currentState.selectedAddressId <= 0) {
            updateState { it.copy(showAddressSheet = true, showExpressSheet = false) }
            message("请先选择收货地址")
            return
        }
        updateState { it.copy(selectedExpress = option, showExpressSheet = false) }
        recalculateTotal()
    }

    /**
     * Does nothing when either the express option or a positive address id is missing. Both values
     * are captured before launching, so the quote uses the selection as it was at call time.
     */
    private fun recalculateTotal() {
        val current = currentState
        val selectedExpress = current.selectedExpress ?: return
        val addressId = current.selectedAddressId.takeIf { it > 0 } ?: return
        launch(dispatchers.io) {
            when (val result = repository.calculateExpressFee(selectedExpress.type, addressId, pinkId)) {
                is ApiResult.Success -> {
                    // The returned string becomes the new order total; it is not added to
                    // anything. A blank result keeps the existing totalPrice, or an empty string
                    // when there is no order.
                    val totalPrice = result.data.ifBlank { current.order?.pink?.totalPrice.orEmpty() }
                    // When order is null it stays null. Otherwise the total and the chosen express
                    // type are both written into pink.
                    updateState { state ->
                        state.copy(
                            order = state.order?.copy(
                                pink = state.order.pink.copy(
                                    totalPrice = totalPrice,
                                    expressWay = selectedExpress.type
                                )
                            )
                        )
                    }
                }
                else -> message(result.messageOr("运费试算失败"))
            }
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: already paying,
     * agreement, address, express, material, balance. With the agreement unchecked and no address,
     * only the agreement message appears.
     */
    private fun requestPayment() {
        val current = currentState
        if (current.paying) return
        if (!current.agreementChecked) {
            message("请先同意云加工协议")
            return
        }
        if (current.selectedAddressId <= 0) {
            message("请先选择收货地址")
            return
        }
        if (current.selectedExpress == null) {
            message("请先选择快递方式")
            return
        }
        if (current.materialInsufficient) {
            requestTopUp()
            return
        }
        val payableFen = moneyFen(current.payableYuan)
        // The comparison is in fen. For example, balanceFen 5000 against a payable amount of 6000
        // fen stops here with the insufficient-balance message.
        if (current.paymentMethod == GroupBuyPayMethod.BALANCE && current.balanceFen < payableFen) {
            message("余额不足，请选择其他支付方式或充值")
            return
        }
        // A balance payment waits for the password sheet. Every other method pays immediately.
        if (current.paymentMethod == GroupBuyPayMethod.BALANCE) {
            updateState { it.copy(showPassword = true) }
            return
        }
        processPayment()
    }

    private fun onPayPasswordVerified() {
        // Without this guard, a second submit could run processPayment twice.
        if (!currentState.showPassword || currentState.paying) return
        updateState { it.copy(showPassword = false) }
        processPayment()
    }

    private fun processPayment() {
        // The snapshot taken here supplies the payment method for the whole coroutine, even if the
        // user changes the selection while paying.
        val current = currentState
        updateState { it.copy(paying = true) }
        launch(dispatchers.io) {
            val method = current.paymentMethod.value
            val payResult = repository.payFinal(pinkId, method, 0)
            if (payResult !is ApiResult.Success) {
                updateState { it.copy(paying = false) }
                message(payResult.messageOr("支付失败，请重试"))
                return@launch
            }
            // Only Alipay needs the SDK step; other methods go straight to the callback.
            if (current.paymentMethod == GroupBuyPayMethod.ALIPAY) {
                val orderInfo = payResult.data.orderInfo
                if (orderInfo.isBlank()) {
                    updateState { it.copy(paying = false) }
                    message("支付参数缺失")
                    return@launch
                }
                when (val alipayResult = alipayPayment.pay(orderInfo)) {
                    // Processing counts the same as Success and continues to the server callback.
                    AlipayResult.Success, AlipayResult.Processing -> Unit
                    AlipayResult.Cancelled -> {
                        updateState { it.copy(paying = false) }
                        // After a cancelled or failed Alipay payment, the total is quoted again
                        // before the user retries.
                        recalculateTotal()
                        message("支付已取消")
                        return@launch
                    }
                    is AlipayResult.Failure -> {
                        updateState { it.copy(paying = false) }
                        recalculateTotal()
                        message(alipayResult.message.ifBlank { "支付失败" })
                        return@launch
                    }
                }
            }
            // The callback confirms the payment with the order number from payFinal. On success
            // the screen navigates to orders; on failure it stays, with paying cleared.
            when (
                val callbackResult = repository.callbackFinal(
                    pinkId,
                    method,
                    payResult.data.orderNo
                )
            ) {
                is ApiResult.Success -> {
                    updateState { it.copy(paying = false) }
                    message("支付成功")
                    sendEffect(GroupBuyFinalPaymentEffect.NavigateOrders)
                }
                else -> {
                    updateState { it.copy(paying = false) }
                    message(callbackResult.messageOr("支付回调失败，请稍后查看订单"))
                }
            }
        }
    }

    private fun requestTopUp() {
        val current = currentState
        // Without a loaded order, nothing happens.
        val order = current.order ?: return
        // An unparseable weight becomes 0.0 required, while the raw string is still passed along
        // in the request.
        val required = order.pink.actualWeight.toDoubleOrNull() ?: 0.0
        launch(dispatchers.io) {
            when (val result = materialTopUpCoordinator.prepare(
                MaterialTopUpRequest(
                    order.goldType,
                    required,
                    1,
                    order.pink.actualWeight
                )
            )) {
                is MaterialTopUpPrepareResult.Ready -> updateState {
                    // Ready opens the confirmation dialog holding the prepared confirmation, which
                    // confirmTopUp later submits.
                    it.copy(
                        showTopUpConfirm = true,
                        topUpConfirmation = result.confirmation
                    )
                }
                is MaterialTopUpPrepareResult.Blocked -> {
                    message(result.message)
                    // A block may also require real-name verification, in which case the screen
                    // navigates there after the message.
                    if (result.requiresRealName) sendEffect(GroupBuyFinalPaymentEffect.NavigateRealName)
                }
            }
        }
    }

    private fun confirmTopUp() {
        val current = currentState
        current.order ?: return
        val confirmation = current.topUpConfirmation ?: return
        // The toppingUp flag keeps a second confirm from submitting the same confirmation twice.
        if (current.toppingUp) return
        updateState { it.copy(toppingUp = true) }
        launch(dispatchers.io) {
            when (val result = materialTopUpCoordinator.submit(confirmation)) {
                is MaterialTopUpSubmitResult.Success -> {
                    // On success the dialog and the pending confirmation are cleared before
                    // navigating to the material payment with the returned checkout.
                    updateState {
                        it.copy(
                            showTopUpConfirm = false,
                            topUpConfirmation = null,
                            toppingUp = false
                        )
                    }
                    sendEffect(GroupBuyFinalPaymentEffect.NavigateMaterialPayment(result.checkout))
                }
                is MaterialTopUpSubmitResult.Failure -> {
                    // On failure the dialog and its confirmation stay, so the user can confirm
                    // again.
                    updateState { it.copy(toppingUp = false) }
                    message(result.message)
                }
            }
        }
    }

    private fun message(value: String) {
        // All user-visible text goes out as a ShowMessage effect rather than state, so each
        // message is delivered once.
        sendEffect(GroupBuyFinalPaymentEffect.ShowMessage(value))
    }
}
