/*
 * Drives the custom factory order screen: it loads one order by id or number, then in confirm mode
 * gathers addresses, profile, wallet balance, shipping options and allowed payment methods into a
 * single CustomFactoryOrderState. UI events enter through handleEvent; each branch changes that
 * shared state through updateState and emits one-off effects such as messages, navigation or
 * cashier launches through sendEffect. An IntegralDeductionController reads the same state and is
 * told about address and courier changes so its deduction preview follows them. Payment runs from
 * requestPayment through an optional pay-password step to submitPayment, then ends in either an
 * Alipay result query or the Yike create, launch and confirm sequence, with the paying flag
 * blocking double submission.
 */
package com.garderex.userapp.feature.customfactory

import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.api.CheckoutShippingApi
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.IntegralDeductionScene
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.expandAvailableYikeChannels
import com.garderex.userapp.domain.model.resolve
import com.garderex.userapp.domain.repository.CustomFactoryRepository
import com.garderex.userapp.domain.repository.IntegralDeductionRepository
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.feature.order.IntegralDeductionContext
import com.garderex.userapp.feature.order.IntegralDeductionController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow

/**
 * An orderId of zero or less together with a blank orderNo means there is no order, and load stops
 * with an error. When checkoutShippingApi is null, courier options are never fetched.
 */
internal class CustomFactoryOrderViewModel(
    private val orderId: Long = 0,
    private val orderNo: String = "",
    internal val repository: CustomFactoryRepository,
    private val userRepository: UserRepository,
    private val walletRepository: WalletRepository,
    private val integralRepository: IntegralDeductionRepository,
    private val paymentSceneRepository: PaymentSceneRepository,
    internal val yikePaymentRepository: YikePaymentRepository,
    lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val checkoutShippingApi: CheckoutShippingApi? = null,
) : MviViewModel<CustomFactoryOrderState, CustomFactoryOrderEvent, CustomFactoryOrderEffect>(
    initialState = CustomFactoryOrderState(),
    dispatchers = dispatchers,
) {
    /**
     * The lambdas read currentState on every call, so the controller always sees the latest order,
     * courier and integral data rather than a snapshot taken at construction.
     */
    private val integralController = IntegralDeductionController(
        repository = integralRepository,
        scope = viewModelScope,
        currentState = { currentState.integral },
        currentContext = ::integralContext,
        updateState = { integral -> updateState { it.copy(integral = integral) } },
    )

    init {
        launch {
            // Collects app lifecycle changes for as long as this view model's scope lives, handing
            // each state to the collector built for this view model.
            lifecycleState.collect(CustomFactoryOrderLifecycleCollector(this@CustomFactoryOrderViewModel))
        }
    }

    override fun handleEvent(event: CustomFactoryOrderEvent) {
        when (event) {
            is CustomFactoryOrderEvent.Load -> load(event.mode)
            is CustomFactoryOrderEvent.AddressSelected -> {
                // Also recording preferredAddressId means a later address reload in applyAddresses
                // keeps this choice instead of falling back to the default address.
                updateState { it.copy(selectedAddress = event.address, preferredAddressId = event.address.id) }
                integralController.contextChanged()
            }
            is CustomFactoryOrderEvent.AddressIdSelected -> selectAddressById(event.addressId)
            is CustomFactoryOrderEvent.SelectCourier -> selectCourier(event.type)
            is CustomFactoryOrderEvent.SelectPayType -> {
                // Only pay types mapped from the loaded payment methods are accepted, so while
                // paymentMethods is empty every selection is ignored.
                val available = currentState.paymentMethods.mapNotNull { it.code.toFactoryPayType() }
                if (event.payType in available) updateState { it.copy(selectedPayType = event.payType) }
            }
            is CustomFactoryOrderEvent.Integral -> integralController.handle(event.action)
            CustomFactoryOrderEvent.OpenAddressList -> sendEffect(CustomFactoryOrderEffect.NavigateToAddressList)
            CustomFactoryOrderEvent.SubmitPayment -> requestPayment()
            is CustomFactoryOrderEvent.PayPasswordSubmitted -> onPayPasswordVerified()
            // Clearing payPasswordVerifying as well keeps the guard at the top of requestPayment
            // from blocking later attempts.
            CustomFactoryOrderEvent.DismissPayPassword -> updateState { it.copy(showPayPassword = false, payPasswordVerifying = false) }
            CustomFactoryOrderEvent.DismissInsufficientBalance -> updateState { it.copy(showInsufficientBalance = false) }
            CustomFactoryOrderEvent.GoRecharge -> {
                updateState { it.copy(showInsufficientBalance = false) }
                sendEffect(CustomFactoryOrderEffect.NavigateToRecharge)
            }
            is CustomFactoryOrderEvent.AlipayFinished -> finishAlipay(event.success, event.message)
            is CustomFactoryOrderEvent.YikeCashierLaunchResult -> handleYikeCashierLaunch(event.opened)
            is CustomFactoryOrderEvent.Notify -> showMessage(event.message)
        }
    }

    /**
     * Safe to call repeatedly: payment methods are fetched only once, the order only while it is
     * absent and not already loading, and checkout data only while checkoutLoaded is false.
     */
    private fun load(mode: CustomFactoryOrderMode) {
        if (orderId <= 0 && orderNo.isBlank()) {
            updateState { it.copy(mode = mode, error = "无有效订单信息") }
            return
        }
        updateState { it.copy(mode = mode) }
        // Payment methods are needed only for confirming; the loading flag stops a second
        // concurrent fetch.
        if (mode == CustomFactoryOrderMode.CONFIRM &&
            currentState.paymentMethods.isEmpty() &&
            !currentState.paymentPolicyLoading
        ) {
            updateState { it.copy(paymentPolicyLoading = true, paymentPolicyError = null) }
            launch(dispatchers.io) { loadPaymentMethods() }
        }
        // With the order already present, only the confirm-mode checkout data can still be
        // missing, so no second order request is made.
        if (currentState.order != null) {
            if (mode == CustomFactoryOrderMode.CONFIRM && !currentState.checkoutLoaded) loadCheckout()
            return
        }
        if (currentState.loading) return
        updateState { it.copy(loading = true, error = null) }
        launch(dispatchers.io) {
            // A non-blank orderNo wins over orderId when both are given.
            when (val result = if (orderNo.isBlank()) repository.getOrderDetail(orderId) else repository.getOrderDetailByNo(orderNo)) {
                is ApiResult.Success -> {
                    updateState { it.copy(loading = false, order = result.data, error = null) }
                    // Already on an io coroutine, so checkout loading is called directly instead
                    // of through loadCheckout.
                    if (mode == CustomFactoryOrderMode.CONFIRM) loadCheckoutData()
                }
                is ApiResult.Error -> loadFailed(result.message)
                is ApiResult.NetworkError -> loadFailed("订单加载失败，请检查网络")
                else -> loadFailed("订单加载失败，请稍后重试")
            }
        }
    }

    private fun loadCheckout() {
        launch(dispatchers.io) { loadCheckoutData() }
    }

    /**
     * Addresses, profile and wallet are fetched one after another and best-effort: any non-Success
     * result is skipped silently and the earlier state stays.
     */
    private suspend fun loadCheckoutData() {
        (userRepository.getAddresses() as? ApiResult.Success)?.data?.let(::applyAddresses)
        (userRepository.getProfile() as? ApiResult.Success)?.data?.let { profile ->
            updateState { it.copy(isSvip = profile.isSvip) }
        }
        (walletRepository.getBalance() as? ApiResult.Success)?.data?.let { wallet ->
            updateState { it.copy(balanceFen = wallet.cashBalance.fen) }
        }
        // Copied into a local so the null check smart-casts.
        val api = checkoutShippingApi
        if (api != null) {
            // Without an order, the integral preview and the checkoutLoaded flag below are not
            // reached.
            val currentOrder = currentState.order ?: return
            val options = try {
                // Each server option becomes a courier option whose base price comes from baseFee
                // and whose actual price comes from shippingFee.
                api.options(business = "FACTORY", id = currentOrder.id).map { option ->
                    CustomFactoryCourierOption(
                        type = option.expressType,
                        name = option.name,
                        logoUrl = "",
                        basePriceYuan = option.baseFee.toDouble(),
                        actualPriceYuan = option.shippingFee.toDouble(),
                        cod = option.cod,
                    )
                }
            } catch (exception: CancellationException) {
                // Rethrown so coroutine cancellation still propagates instead of being shown as a
                // shipping failure.
                throw exception
            } catch (exception: Exception) {
                // Returning here skips the integral preview and leaves checkoutLoaded false, so
                // submitPayment keeps refusing and shows this shippingError.
                updateState { it.copy(shippingOptions = emptyList(), shippingError = "运费加载失败，请重试") }
                return
            }
            // Keeps the current courier if it is still offered, else takes the first option, else
            // 0; for example a selection of 2 with option types [1, 3] becomes 1.
            updateState { state ->
                val nextType = state.selectedCourierType.takeIf { type ->
                    options.any { option -> option.type == type }
                } ?: options.firstOrNull()?.type ?: 0
                state.copy(
                    shippingOptions = options,
                    shippingError = null,
                    selectedCourierType = nextType,
                )
            }
        }
        // Runs after the courier is settled because integralContext reads the courier price and
        // type.
        integralController.loadAndPreview()
        // Set last; load and submitPayment both treat this flag as proof that checkout data is
        // complete.
        updateState { it.copy(checkoutLoaded = true) }
    }

    /**
     * Returns null until the order is loaded. The goods amount is the process fee plus the courier
     * price, so 100 plus 12 gives 112, and the target order number is the numeric order id as
     * text.
     */
    internal fun integralContext(): IntegralDeductionContext? {
        val state = currentState
        val order = state.order ?: return null
        val goodsAmount = state.processFeeYuan + state.courierPriceYuan
        return IntegralDeductionContext(
            scene = IntegralDeductionScene.CUSTOM_FACTORY,
            bizId = order.id.toString(),
            baseAmount = goodsAmount,
            expressType = state.selectedCourierType,
            freightFee = state.courierPriceYuan,
        )
    }

    /**
     * Resolves the server payment policy for the CUSTOM scene, limited to balance, direct Alipay
     * and Yike Alipay codes.
     */
    private suspend fun loadPaymentMethods() {
        when (val result = paymentSceneRepository.getPolicy()) {
            is ApiResult.Success -> try {
                // Errors from resolve arrive as IllegalArgumentException and are caught below.
                val scene = result.data.resolve(
                    sceneKey = PaymentSceneKey.CUSTOM,
                    allowedMethods = setOf(
                        PaymentMethodCode.BALANCE,
                        PaymentMethodCode.ALIPAY_DIRECT,
                        PaymentMethodCode.YIKE_ALIPAY,
                    ),
                )
                // An unconfigured scene falls back to the legacy method list.
                val displayMethods = if (scene.configured) scene.methods else legacyCustomPaymentMethods()
                val expanded = if (displayMethods.any { it.code == PaymentMethodCode.YIKE_ALIPAY }) {
                    // A failed projection request passes null, and the expansion still runs with
                    // it.
                    val projection = when (val projectionResult = yikePaymentRepository.getProjection()) {
                        is ApiResult.Success -> projectionResult.data
                        else -> null
                    }
                    displayMethods.expandAvailableYikeChannels(PaymentSceneKey.CUSTOM, projection)
                } else displayMethods
                // The method flagged isDefault wins, else the first one; an empty list gives null,
                // which becomes a blank pay type that requestPayment rejects.
                val defaultCode = expanded.firstOrNull { it.isDefault }?.code ?: expanded.firstOrNull()?.code
                updateState {
                    it.copy(
                        selectedPayType = defaultCode.toFactoryPayType().orEmpty(),
                        paymentMethods = expanded,
                        paymentPolicyLoading = false,
                        paymentPolicyError = null,
                    )
                }
            } catch (exception: IllegalArgumentException) {
                // The exception message goes through toSafeUserMessage with a fallback text before
                // being stored and shown.
                paymentPolicyFailed(exception.message.toSafeUserMessage("支付方式加载失败，请稍后重试"))
            }
            is ApiResult.Error -> paymentPolicyFailed(result.message)
            else -> paymentPolicyFailed("支付方式加载失败，请重试")
        }
    }

    /**
     * Clears the methods and selection so no stale pay type survives, and stores the message so
     * requestPayment can repeat it later.
     */
    private fun paymentPolicyFailed(message: String) {
        updateState {
            it.copy(
                selectedPayType = "",
                paymentMethods = emptyList(),
                paymentPolicyLoading = false,
                paymentPolicyError = message,
            )
        }
        // Only the shown message falls back to generic text when blank; paymentPolicyError keeps
        // the original.
        showMessage(message.ifBlank { "支付方式加载失败，请重试" })
    }

    /**
     * Picks the preferred address, then the default one, then the first; an empty list leaves no
     * address selected.
     */
    private fun applyAddresses(addresses: List<Address>) {
        val preferredId = currentState.preferredAddressId
        val selected = addresses.firstOrNull { it.id == preferredId }
            ?: addresses.firstOrNull { it.isDefault }
            ?: addresses.firstOrNull()
        updateState { it.copy(addresses = addresses, selectedAddress = selected) }
    }

    private fun selectAddressById(addressId: Long) {
        // Ids of zero or less are ignored.
        if (addressId <= 0) return
        // Stored before any lookup so that the reload below, through applyAddresses, honours it.
        updateState { it.copy(preferredAddressId = addressId) }
        val hit = currentState.addresses.firstOrNull { it.id == addressId }
        if (hit != null) {
            updateState { it.copy(selectedAddress = hit) }
            integralController.contextChanged()
            return
        }
        // An id missing from the cached list triggers a reload; if it is still absent,
        // applyAddresses falls back to the default address.
        launch(dispatchers.io) {
            val result = userRepository.getAddresses()
            if (result is ApiResult.Success) {
                applyAddresses(result.data)
                integralController.contextChanged()
            } else {
                showMessage("刷新地址失败，请重试")
            }
        }
    }

    private fun selectCourier(type: Int) {
        // Courier types not among the loaded options are ignored, so the integral context never
        // points at an unknown courier.
        if (currentState.courierOptions.any { it.type == type }) {
            updateState { it.copy(selectedCourierType = type) }
            integralController.contextChanged()
        }
    }

    /**
     * Checks run in a fixed order: in-flight guard, order, address, integral validation, then pay
     * type, and the first failure shows its message and stops.
     */
    private fun requestPayment() {
        val state = currentState
        if (state.paying || state.payPasswordVerifying) return
        if (state.order == null) return showMessage("订单尚未加载完成")
        if (state.selectedAddress == null) return showMessage("请选择收货地址")
        customFactoryIntegralValidationMessage(state).takeIf { it.isNotBlank() }
            ?.let { return showMessage(it) }
        if (state.selectedPayType.isBlank()) return showMessage(state.paymentPolicyError ?: "请选择支付方式")
        // For the balance type, a balance of 5000 fen against 6800 payable opens the
        // insufficient-balance dialog; otherwise the pay-password dialog opens and submission
        // waits for PayPasswordSubmitted.
        if (state.selectedPayType == "yue") {
            if (state.balanceFen < state.payableFen) {
                updateState { it.copy(showInsufficientBalance = true) }
                return
            }
            updateState { it.copy(showPayPassword = true) }
            return
        }
        submitPayment()
    }

    private fun onPayPasswordVerified() {
        // Acts only while the dialog is showing and nothing is paying, so repeated submit events
        // are dropped.
        if (!currentState.showPayPassword || currentState.paying) return
        updateState { it.copy(showPayPassword = false, payPasswordVerifying = false) }
        submitPayment()
    }

    /**
     * Validates again because it is also reached after the password step, when checkout or courier
     * state may have changed.
     */
    private fun submitPayment() {
        val state = currentState
        if (state.order == null || state.selectedAddress == null || state.paying) return
        if (!state.checkoutLoaded || state.selectedCourier == null) {
            return showMessage(state.shippingError ?: "暂无可用快递方式")
        }
        customFactoryIntegralValidationMessage(state).takeIf { it.isNotBlank() }
            ?.let { return showMessage(it) }
        updateState { it.copy(paying = true) }
        // The state captured before paying was set is handed to the request together with this
        // view model.
        launch(dispatchers.io) { submitPaymentRequest(state) }
    }

    /**
     * If the backend reports fulfilment already done, payment completes at once; otherwise the
     * pending order is kept for the later confirm and the UI is asked to open the cashier with its
     * paymentNo and checkoutToken.
     */
    internal suspend fun startYikePayment(businessOrderNo: String, method: YikePaymentMethod) {
        when (val result = yikePaymentRepository.createBusinessOrder(
            sceneKey = PaymentSceneKey.CUSTOM,
            businessOrderNo = businessOrderNo,
            paymentMethod = method,
        )) {
            is ApiResult.Success -> {
                val pending = result.data
                if (pending.isFulfillmentSucceeded) {
                    completeYikePayment()
                } else {
                    updateState {
                        it.copy(
                            pendingYikeOrder = pending,
                            awaitingYikeCashierReturn = true,
                            yikeCashierWentBackground = false,
                        )
                    }
                    sendEffect(
                        CustomFactoryOrderEffect.LaunchYikeCashier(
                            method = method,
                            paymentNo = pending.paymentNo,
                            checkoutToken = pending.checkoutToken,
                        ),
                    )
                }
            }
            is ApiResult.Error -> paymentFailed(result.message)
            else -> paymentFailed("在线支付发起失败，请稍后重试")
        }
    }

    private fun handleYikeCashierLaunch(opened: Boolean) {
        // When the cashier opened, the result arrives later; when it failed to open, the flags are
        // cleared and the pending order is still confirmed with launchFailed set.
        if (opened) return
        updateState { it.copy(awaitingYikeCashierReturn = false, yikeCashierWentBackground = false) }
        confirmYikePayment(launchFailed = true)
    }

    internal fun confirmYikePayment(launchFailed: Boolean) {
        // A missing pending order ends the attempt and resets paying through paymentFailed.
        val pending = currentState.pendingYikeOrder
            ?: return paymentFailed("支付订单信息缺失，请稍后查询定制订单")
        launch(dispatchers.io) { awaitYikePaymentConfirmation(launchFailed, pending) }
    }

    internal fun completeYikePayment() {
        // Every pending Yike field is cleared before success is emitted, so a later attempt starts
        // clean.
        updateState {
            it.copy(
                paying = false,
                pendingYikeOrder = null,
                awaitingYikeCashierReturn = false,
                yikeCashierWentBackground = false,
            )
        }
        sendEffect(CustomFactoryOrderEffect.PaymentSucceeded)
    }

    /**
     * A failed result resets paying and shows the given message or a default. A success is trusted
     * only after the server confirms it through queryPaymentResult.
     */
    private fun finishAlipay(success: Boolean, message: String) {
        if (!success) {
            updateState { it.copy(paying = false) }
            return showMessage(message.ifBlank { "支付失败" })
        }
        val paymentOrderNo = currentState.pendingPaymentOrderNo
        // A blank pending type falls back to alipay for the query.
        val paymentMethod = currentState.pendingPaymentType.ifBlank { "alipay" }
        if (paymentOrderNo.isBlank()) return paymentFailed("支付结果参数缺失")
        launch(dispatchers.io) {
            when (val result = repository.queryPaymentResult(paymentOrderNo, paymentMethod)) {
                is ApiResult.Success -> {
                    updateState { it.copy(paying = false) }
                    sendEffect(CustomFactoryOrderEffect.PaymentSucceeded)
                }
                is ApiResult.Error -> paymentFailed(result.message)
                else -> paymentFailed("支付结果确认失败，请在订单列表刷新")
            }
        }
    }

    private fun loadFailed(message: String) {
        // Clears loading so a later load can retry the request.
        updateState { it.copy(loading = false, error = message) }
        showMessage(message)
    }

    internal fun paymentFailed(message: String) {
        // Resetting paying lets the user submit the payment again.
        updateState { it.copy(paying = false) }
        showMessage(message)
    }

    private fun showMessage(message: String) {
        sendEffect(CustomFactoryOrderEffect.ShowMessage(message))
    }
}
