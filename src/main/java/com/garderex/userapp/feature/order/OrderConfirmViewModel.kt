/*
 * Drives the order confirmation screen as an event-to-state machine. Events enter through
 * handleEvent, change the screen state through updateState, start async work with launch, and
 * reach the UI as one-off effects through sendEffect. Loading fetches the pre-order, previews the
 * integral deduction, reprices, resolves payment methods and refines the coupon title. Submitting
 * validates the order, creates it once, then takes one of three paths: balance, Alipay/WeChat with
 * backend polling, or the Yike cashier, which is confirmed when the app returns to the foreground.
 * The shippingRequest counter, pendingExternalPayment and the createdOrderNo kept in state are the
 * shared guards against stale results and duplicate orders.
 */
package com.garderex.userapp.feature.order

import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.platform.WeChatPaymentResult
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.local.PendingLiveMallPaymentStore
import com.garderex.userapp.data.remote.dto.MallOrderCreateRequest
import com.garderex.userapp.data.remote.dto.MallShippingOptionDto
import com.garderex.userapp.data.remote.dto.OrderComputeRequest
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.IntegralDeductionScene
import com.garderex.userapp.domain.model.MallPaymentLaunch
import com.garderex.userapp.domain.model.MallPaymentQueryChannel
import com.garderex.userapp.domain.model.OrderConfirm
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.data.remote.dto.resolveMallPayChannel
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.expandAvailableYikeChannels
import com.garderex.userapp.domain.model.resolve
import com.garderex.userapp.domain.model.toBackendPayType
import com.garderex.userapp.domain.model.toSelectionKey
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull
import com.garderex.userapp.domain.model.validatedLiveSource
import com.garderex.userapp.domain.model.validatedLiveSources
import com.garderex.userapp.domain.repository.CouponRepository
import com.garderex.userapp.domain.repository.IntegralDeductionRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/** 下单确认页状态机：加载预下单、计算运费与优惠、提交订单并确认支付结果。 */
internal class OrderConfirmViewModel(
    private val preOrderNo: String,
    private val liveRoomId: Long = 0L,
    private val liveSessionId: Long = 0L,
    private val repository: OrderRepository,
    private val couponRepository: CouponRepository,
    private val integralRepository: IntegralDeductionRepository,
    private val settingsRepository: SettingsRepository,
    private val userRepository: UserRepository,
    private val paymentSceneRepository: PaymentSceneRepository,
    private val yikePaymentRepository: YikePaymentRepository,
    private val currentUserId: Long = 0L,
    private val pendingLiveMallPaymentStore: PendingLiveMallPaymentStore? = null,
    private val lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<OrderConfirmState, OrderConfirmEvent, OrderConfirmEffect>(
    OrderConfirmState(preOrderNo = preOrderNo),
    dispatchers,
) {
    /**
     * Counter for recompute. Each call increments it and keeps its own id, and results from older
     * calls are dropped. Example: two quick address changes get ids 3 and 4, so if call 3 returns
     * after call 4 has started, 3 != 4 and that result is ignored.
     */
    private var shippingRequest: Long = 0
    /**
     * The single outstanding Alipay/WeChat attempt. proceedMallPayment sets it, the finish
     * handlers move it into backend confirmation, and confirmExternalPayment sets it back to null
     * when polling ends. Callbacks whose order number or channel don't match it are ignored.
     */
    private var pendingExternalPayment: OrderExternalPaymentAttempt? = null

    /**
     * The lambdas read currentState each time they are called, so the controller always sees the
     * latest coupon, address and fees. Its results are written back into state.integral. Every
     * change to coupon, address, shipping or express calls clear() first, because those inputs
     * change the deduction base.
     */
    private val integralController = IntegralDeductionController(
        repository = integralRepository,
        scope = viewModelScope,
        currentState = { currentState.integral },
        currentContext = { integralContext() },
        updateState = { next -> updateState { it.copy(integral = next) } },
    )

    init {
        // 监听应用前后台切换，回到前台时确认已拉起的易科支付。
        launch {
            // This collector runs for the ViewModel's lifetime. It acts only when
            // proceedYikePayment has set yikeCashierLaunch.
            lifecycleState.collect { lifecycle ->
                if (lifecycle == AppLifecycleState.FOREGROUND && currentState.awaitingYikeCashierReturn) {
                    // Clearing yikeCashierLaunch before confirming means a later foreground
                    // emission cannot start a second confirmation for the same cashier launch.
                    updateState { it.copy(awaitingYikeCashierReturn = false, yikeCashierWentBackground = true) }
                    confirmYikePayment(launchFailed = false)
                }
            }
        }
        // With a blank pre-order number nothing is ever loaded. The screen goes straight to the
        // error state with loading turned off.
        if (preOrderNo.isNotBlank()) sendEvent(OrderConfirmEvent.Load) else updateState {
            it.copy(loading = false, error = "缺少预下单号")
        }
    }

    override fun handleEvent(event: OrderConfirmEvent) {
        when (event) {
            OrderConfirmEvent.Load -> load()
            is OrderConfirmEvent.SelectPayType -> {
                updateState { state -> state.copy(payType = event.payType) }
            }
            is OrderConfirmEvent.SelectShipping -> {
                // Unlike SelectExpress, this handler has no equality or submitting check.
                // Re-selecting the same shipping type still resets the integral deduction, shows
                // the toast and reprices.
                updateState { state ->
                    state.copy(
                        shippingType = event.shippingType,
                    )
                }
                integralController.clear()
                sendEffect(OrderConfirmEffect.ShowToast("优惠条件已变化，请重新选择贝币抵扣"))
                recompute()
            }
            is OrderConfirmEvent.SelectExpress -> {
                // Taps are ignored while an order is being submitted or when the express type is
                // unchanged. This avoids a needless reprice and integral reset.
                if (!currentState.submitting && event.expressType != currentState.selectedExpressType) {
                    updateState { state -> state.copy(selectedExpressType = event.expressType) }
                    integralController.clear()
                    recompute()
                }
            }
            // Re-runs recompute with the current state. A newer request id makes any still-running
            // older computation irrelevant.
            OrderConfirmEvent.RetryShipping -> recompute()
            is OrderConfirmEvent.MarkChanged -> updateState { state ->
                state.copy(
                    mark = event.value,
                )
            }
            is OrderConfirmEvent.ToggleAgreement -> updateState { state ->
                state.copy(
                    agreed = event.agreed,
                )
            }
            is OrderConfirmEvent.AddressSelected -> applyAddress(event.address)
            is OrderConfirmEvent.CouponSelected -> applyCoupon(event.couponId, event.title)
            // Both opening the sheet and retrying reload the full coupon list. Nothing is cached
            // between openings.
            OrderConfirmEvent.SelectCoupon -> openCouponSheet()
            OrderConfirmEvent.RetryCouponLoad -> openCouponSheet()
            OrderConfirmEvent.CloseSheet -> closeSheet()
            is OrderConfirmEvent.PayPasswordSubmitted -> onPayPasswordVerified()
            OrderConfirmEvent.DismissInsufficientBalance ->             updateState { state ->
                state.copy(
                    showInsufficientBalance = false,
                )
            }
            OrderConfirmEvent.GoRecharge -> sendEffect(OrderConfirmEffect.NavigateRecharge)
            is OrderConfirmEvent.Integral -> integralController.handle(event.action)
            OrderConfirmEvent.OpenAgreement -> openAgreement()
            OrderConfirmEvent.CloseAgreement -> updateState { it.copy(showAgreementSheet = false) }
            // Confirming from the agreement dialog also ticks the agreement, so submit's agreement
            // check passes afterwards.
            OrderConfirmEvent.ConfirmAgreement -> updateState { it.copy(agreed = true, showAgreementSheet = false) }
            OrderConfirmEvent.Submit -> submit()
            is OrderConfirmEvent.AlipayFinished -> finishAlipay(event)
            is OrderConfirmEvent.WeChatPaymentFinished -> finishWeChatPayment(event)
            is OrderConfirmEvent.YikeCashierLaunchResult -> handleYikeCashierLaunch(event.opened)
        }
    }

    private fun load() {
        // The whole load sequence runs in one coroutine. The suspend steps (loadPaymentMethods)
        // finish before prefetchCouponTitle is started.
        launch {
            updateState { it.copy(loading = true, error = null) }
            when (val result = repository.loadPreOrder(preOrderNo)) {
                is ApiResult.Success -> {
                    val confirm = result.data
                    val validatedLive = confirm.validatedLiveSource(liveRoomId, liveSessionId)
                    val validatedSources = confirm.validatedLiveSources()
                    // No coupons are loaded yet, so the title here is either "请选择" or the generic
                    // "已选优惠券". prefetchCouponTitle replaces the generic title once the coupon list
                    // arrives.
                    val title = resolveCouponTitle(confirm.couponId, emptyList())
                    // paymentMethodsLoading is only true for mallType 0, because mallType 1
                    // resolves its methods immediately without a network call.
                    updateState {
                        it.copy(
                            loading = false,
                            confirm = confirm,
                            payType = initialMallPayType(confirm),
                            payFee = confirm.payFee,
                            couponFee = confirm.couponFee,
                            couponTitle = title,
                            paymentPolicyLoading = confirm.mallType == 0,
                            validatedLiveRoomId = validatedLive.roomId,
                            validatedLiveSessionId = validatedLive.sessionId,
                            validatedLiveSources = validatedSources,
                        )
                    }
                    if (confirm.mallType == 1) {
                        // 贝类商城不参与贝币抵扣。
                        integralController.clear()
                    } else {
                        integralController.loadAndPreview()
                    }
                    // Prices are recomputed only when an address exists. Without one, the fees
                    // shown stay those from the pre-order.
                    if (confirm.hasAddress) recompute()
                    loadPaymentMethods(confirm)
                    prefetchCouponTitle(confirm.couponId)
                }
                is ApiResult.Error -> updateState { it.copy(loading = false, error = result.message) }
                is ApiResult.NetworkError -> updateState { it.copy(loading = false, error = "加载失败，请稍后重试") }
                else -> updateState { it.copy(loading = false) }
            }
        }
    }

    private suspend fun loadPaymentMethods(confirm: OrderConfirm) {
        // mallType 1 always gets balance ("yue") and never queries the payment scene policy.
        if (confirm.mallType == 1) {
            // 贝类商城只使用余额支付。
            updateState { state ->
                state.copy(
                    payType = "yue",
                    paymentMethods = beiMallPaymentMethods(confirm),
                    paymentPolicyLoading = false,
                    paymentPolicyError = null,
                )
            }
            return
        }
        when (val result = paymentSceneRepository.getPolicy()) {
            is ApiResult.Success -> try {
                // resolve can throw IllegalArgumentException. The catch below turns it into a
                // payment policy error instead of crashing the coroutine.
                val scene = result.data.resolve(
                    PaymentSceneKey.MALL,
                    allowedMethods = setOf(PaymentMethodCode.BALANCE, PaymentMethodCode.ALIPAY_DIRECT, PaymentMethodCode.YIKE_ALIPAY),
                )
                // 场景策略未配置时回退到商城原有支付方式。
                val availableMethods = if (scene.configured) {
                    scene.methods
                } else {
                    legacyMallMethods(confirm)
                }
                // The Yike projection is fetched only when YIKE_ALIPAY is among the methods. A
                // failed fetch passes null to expandAvailableYikeChannels.
                val initialMethods = if (availableMethods.any { it.code == PaymentMethodCode.YIKE_ALIPAY }) {
                    val projection = yikePaymentRepository.getProjection()
                        .let { it as? ApiResult.Success }?.data
                    availableMethods.expandAvailableYikeChannels(PaymentSceneKey.MALL, projection)
                } else {
                    availableMethods
                }
                // The method flagged isDefault wins, otherwise the first one is used. An empty
                // list gives a blank payType, which submit rejects with "请选择支付方式".
                val defaultMethod = initialMethods.firstOrNull { it.isDefault } ?: initialMethods.firstOrNull()
                val initialPayType = defaultMethod?.code.toMallPayType().orEmpty()
                updateState { state ->
                    state.copy(
                        payType = initialPayType,
                        paymentMethods = initialMethods,
                        paymentPolicyLoading = false,
                        paymentPolicyError = null,
                    )
                }
            } catch (error: IllegalArgumentException) {
                // Any failure here clears payType and the method list. Submit then stops at its
                // blank-payType check.
                failPaymentPolicy(error.message.toSafeUserMessage("支付方式加载失败，请稍后重试"))
            }
            is ApiResult.Error -> failPaymentPolicy(result.message)
            is ApiResult.NetworkError -> failPaymentPolicy("支付方式加载失败，请重试")
            else -> failPaymentPolicy("支付方式加载失败，请重试")
        }
    }

    private fun failPaymentPolicy(message: String) {
        // Resets payType to blank and records the error. submit shows paymentPolicyError instead
        // of the generic prompt when payType is blank.
        updateState {
            it.copy(
                payType = "",
                paymentMethods = emptyList(),
                paymentPolicyLoading = false,
                paymentPolicyError = message,
            )
        }
        sendEffect(OrderConfirmEffect.ShowToast(message.ifBlank { "支付方式加载失败，请重试" }))
    }

    private fun openCouponSheet() {
        // The sheet opens at once in a loading state. The coupon list and any partial-failure
        // message are filled in when loadAvailableCoupons returns.
        updateState {
            it.copy(activeSheet = OrderConfirmSheet.Coupon, couponLoading = true, couponLoadError = null)
        }
        launch {
            val loaded = loadAvailableCoupons()
            updateState { it.copy(couponLoading = false, couponOptions = loaded.coupons, couponLoadError = loaded.error) }
        }
    }

    private fun closeSheet() {
        updateState {
            it.copy(
                activeSheet = null,
            )
        }
    }

    private suspend fun loadAvailableCoupons(): CouponLoadResult {
        // The two sources are requested one after the other. A failure in one still keeps the
        // coupons returned by the other.
        val city = couponRepository.getSceneCoupons(1)
        val order = couponRepository.getOrderCoupons(preOrderNo)
        val failures = listOfNotNull(city.couponLoadFailure(), order.couponLoadFailure())
        val cityCoupons = (city as? ApiResult.Success)?.data ?: emptyList()
        val orderCoupons = (order as? ApiResult.Success)?.data ?: emptyList()
        // Drops non-positive ids and removes duplicates by id, keeping the first occurrence, so a
        // coupon from the city list wins. Example: city [5, 7] plus order [7, 9] gives [5, 7, 9].
        val coupons = (cityCoupons + orderCoupons)
            .filter { it.id > 0L }
            .distinctBy { it.id }
        return CouponLoadResult(
            coupons = coupons,
            error = "部分优惠券加载失败，请重试".takeIf { failures.isNotEmpty() },
        )
    }

    private fun prefetchCouponTitle(couponId: Long?) {
        // Only a positive coupon id is worth resolving. Otherwise the title set by load stays as
        // it is.
        if (couponId == null || couponId <= 0L) return
        launch {
            val loaded = loadAvailableCoupons()
            val title = resolveCouponTitle(couponId, loaded.coupons)
            if (title != "请选择") updateState { it.copy(couponTitle = title) }
        }
    }

    /**
     * Example: id 0 or null gives "请选择". Id 7 with a coupon named "满减券" gives that name. Id 7 that
     * is missing from the list, or has a blank name, gives "已选优惠券".
     */
    private fun resolveCouponTitle(couponId: Long?, coupons: List<Coupon>): String = when {
        couponId == null || couponId <= 0L -> "请选择"
        else -> coupons.firstOrNull { it.id == couponId }?.name?.takeIf { it.isNotBlank() } ?: "已选优惠券"
    }

    private fun applyCoupon(couponId: Long?, title: String) {
        // Does nothing before the pre-order has loaded. A null or non-positive couponId is
        // accepted here, and recompute leaves it out of the price request.
        val confirm = currentState.confirm ?: return
        updateState { state ->
            state.copy(
                confirm = confirm.copy(couponId = couponId),
                couponTitle = title,
                activeSheet = null,
            )
        }
        integralController.clear()
        recompute()
    }

    private fun applyAddress(address: Address) {
        // The address text is region and detail joined with no separator. The integral is cleared
        // and the order repriced because freight may depend on the address.
        val confirm = currentState.confirm ?: return
        updateState { state ->
            state.copy(
                confirm = confirm.copy(
                    addressId = address.id,
                    realName = address.recipient,
                    phone = address.phone,
                    addressDetail = address.region + address.detail,
                    isDefaultAddress = address.isDefault,
                ),
            )
        }
        integralController.clear()
        recompute()
    }

    private fun recompute() {
        val confirm = currentState.confirm ?: return
        // The new request id is taken before launching, so every later call makes this call's
        // result stale.
        val requestId = ++shippingRequest
        val shippingType = currentState.shippingType
        // Mall shipping pricing (loading spinner, shippingOptionsVersion, express type, shipping options)
        // applies only when shippingType is 1 and an address is set.
        val selectedMallShipping = shippingType == 1 && confirm.hasAddress
        val expressType = if (selectedMallShipping) currentState.selectedExpressType else null
        // The spinner is shown only for mall shipping. Any previous shipping error is cleared for
        // every reprice.
        updateState { it.copy(shippingLoading = selectedMallShipping, shippingError = null) }
        launch {
            val request = OrderComputeRequest(
                mallType = confirm.mallType,
                addressId = confirm.addressId.takeIf { it > 0L },
                couponId = confirm.couponId?.takeIf { it > 0L },
                useIntegral = usesIntegralForMallType(confirm.mallType),
                shippingType = shippingType,
                preOrderNo = preOrderNo,
                shippingOptionsVersion = if (selectedMallShipping) 2 else null,
                expressType = expressType,
            )
            val result = repository.computeOrderPrice(request)
            // 只处理最新一次计算的结果。
            if (requestId != shippingRequest) return@launch
            when (result) {
                is ApiResult.Success -> {
                    updateState { state ->
                        state.copy(
                            shippingLoading = false,
                            shippingOptions = if (selectedMallShipping) result.data.shippingOptions else state.shippingOptions,
                            selectedExpressType = if (selectedMallShipping) {
                                // A null shippingOptions in the response also sets
                                // selectedExpressType to null. Otherwise resolveMallExpressType
                                // chooses from the returned options using the requested type.
                                result.data.shippingOptions?.let { resolveMallExpressType(it, expressType) }
                            } else {
                                state.selectedExpressType
                            },
                            payFee = result.data.payFee ?: state.payFee,
                            couponFee = result.data.couponFee ?: state.couponFee,
                            confirm = state.confirm?.copy(
                                freightFee = result.data.freightFee ?: state.confirm.freightFee,
                                payFee = result.data.payFee ?: state.confirm.payFee,
                                proTotalFee = result.data.proTotalFee ?: state.confirm.proTotalFee,
                                couponFee = result.data.couponFee ?: state.confirm.couponFee,
                                vipLevelDis = result.data.vipLevelDis ?: state.confirm.vipLevelDis,
                            ),
                        )
                    }
                    // The integral controller is told about the new totals only after the state
                    // holding them has been updated.
                    integralController.contextChanged()
                }
                else -> if (selectedMallShipping) {
                    updateState { state -> state.copy(shippingLoading = false, shippingError = "运费加载失败，请重试") }
                }
            }
        }
    }

    private fun openAgreement() {
        // The agreement is fetched every time the dialog opens. On failure, a fallback sentence
        // takes the place of the content.
        updateState { it.copy(showAgreementSheet = true, agreementLoading = true) }
        launch {
            when (val result = settingsRepository.getAgreement("cloudProcAgree")) {
                is ApiResult.Success -> updateState {
                    it.copy(agreementLoading = false, agreementHtml = result.data.content)
                }
                else -> updateState {
                    it.copy(
                        agreementLoading = false,
                        agreementHtml = "协议内容加载失败，请稍后重试",
                    )
                }
            }
        }
    }

    private fun submit() {
        // Checks run in a fixed order: in-flight submit, order already created, pre-order loaded,
        // agreement, integral validation, payment method, and address when shippingType is 1.
        if (currentState.submitting) return
        // 订单已创建时直接打开订单详情，避免重复下单。
        if (openCreatedOrderIfAvailable()) return
        val confirm = currentState.confirm ?: return
        val state = currentState
        val integralError = state.integral.validationMessage.takeIf { it.isNotBlank() }
        if (!state.agreed) return sendEffect(OrderConfirmEffect.ShowToast("请先同意《用户协议》"))
        integralError?.let { return sendEffect(OrderConfirmEffect.ShowToast(it)) }
        if (state.payType.isBlank()) return sendEffect(
            OrderConfirmEffect.ShowToast(state.paymentPolicyError ?: "请选择支付方式"),
        )
        if (state.shippingType == 1 && !confirm.hasAddress) {
            return sendEffect(OrderConfirmEffect.ShowToast("请选择收货地址"))
        }
        if (state.submitting) return
        // Balance payment needs a pay password, so this branch only opens the password sheet. The
        // order is created later, in onPayPasswordVerified.
        if (state.payType == "yue") {
            if (confirm.mallType == 1) {
                // mallType 1 compares the user's integral with proTotalFee. An unparseable fee
                // counts as 0, which makes the check pass.
                if (confirm.userIntegral < (confirm.proTotalFee.toDoubleOrNull() ?: 0.0)) {
                    return sendEffect(OrderConfirmEffect.ShowToast("贝币余额不足"))
                }
            } else {
                // Example: balance "50.00" and payable "68.50" gives 50.0 < 68.5, so the
                // insufficient-balance dialog opens and no sheet is shown.
                val payFee = displayPayFee(state).toDoubleOrNull() ?: 0.0
                if ((confirm.userBalance.toDoubleOrNull() ?: 0.0) < payFee) {
                    return updateState { it.copy(showInsufficientBalance = true) }
                }
            }
            updateState { it.copy(activeSheet = OrderConfirmSheet.PayPassword) }
            return
        }

        // Non-balance methods need no password and create the order straight away.
        doSubmitOrder()
    }

    private fun onPayPasswordVerified() {
        // Acts only while the password sheet is still open and no submit is running, so a late or
        // repeated callback is ignored. The entered password isn't passed on, and createOrder
        // receives payPassword = null.
        if (currentState.activeSheet == OrderConfirmSheet.PayPassword && !currentState.submitting) {
            updateState { it.copy(activeSheet = null) }
            doSubmitOrder()
        }
    }

    private fun doSubmitOrder() {
        val confirm = currentState.confirm ?: return
        val state = currentState
        // The checks are repeated because this is also reached from the password sheet, after the
        // state may have changed.
        if (state.submitting) return
        if (openCreatedOrderIfAvailable()) return
        if (state.shippingType == 1) {
            // For shippingType 1 the order cannot be placed while freight is still loading, after
            // a freight error, or when the address has no express options.
            val invalid = when {
                state.shippingLoading -> "正在计算运费"
                state.shippingError != null -> state.shippingError
                state.shippingOptions?.isEmpty() == true -> "当前地址暂无可用快递"
                else -> null
            }
            if (invalid != null) return sendEffect(OrderConfirmEffect.ShowToast(invalid))
        }
        state.integral.validationMessage.takeIf { it.isNotBlank() }?.let {
            return sendEffect(OrderConfirmEffect.ShowToast(it))
        }
        // submitting is set before launching, so a second tap during creation returns early at the
        // top of submit or here.
        updateState { it.copy(submitting = true) }
        launch {
            // Only mallType 0 carries an integral deduction count into payment.
            val integralDeductionCount = if (confirm.mallType == 0) {
                state.integral.selectedCount
            } else {
                0
            }
            // A pay type that maps to a Yike method takes the Yike path with channel "yike", and
            // any other pay type gets a resolved mall channel. The same channel string goes into
            // the create request and, for non-Yike payments, into proceedMallPayment.
            val yikeMethod = state.payType.toYikePaymentMethodOrNull()
            val payChannel = if (yikeMethod != null) "yike" else resolveMallPayChannel(state.payType)
            when (val created = repository.submitMallOrder(buildMallOrderCreateRequest(preOrderNo, confirm, state, payChannel))) {
                is ApiResult.Success -> {
                    // Storing createdOrderNo makes every later submit open the order detail
                    // instead of creating the order again.
                    updateState { it.copy(createdOrderNo = created.data) }
                    if (yikeMethod != null) {
                        proceedYikePayment(created.data, yikeMethod, integralDeductionCount)
                    } else {
                        proceedMallPayment(
                            orderNo = created.data,
                            mallType = confirm.mallType,
                            payType = state.payType,
                            payChannel = payChannel,
                            integralDeductionCount = integralDeductionCount,
                        )
                    }
                }
                is ApiResult.Error -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(OrderConfirmEffect.ShowToast(created.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(OrderConfirmEffect.ShowToast("网络异常，请稍后重试"))
                }
                else -> updateState { it.copy(submitting = false) }
            }
        }
    }

    /** 易科收银台未能打开时，直接向后端确认支付结果。 */
    private fun handleYikeCashierLaunch(opened: Boolean) {
        // A cashier that did open is confirmed later, by the foreground collector in init.
        if (opened) return
        // Clearing yikeCashierLaunch stops the foreground collector from also confirming this
        // launch.
        updateState {
            it.copy(awaitingYikeCashierReturn = false, yikeCashierWentBackground = false)
        }
        confirmYikePayment(launchFailed = true)
    }

    private suspend fun proceedMallPayment(
        orderNo: String,
        mallType: Int,
        payType: String,
        payChannel: String,
        integralDeductionCount: Int,
    ) {
        when (val result = repository.requestMallPayment(orderNo, mallType, payType, payChannel, integralDeductionCount)) {
            is ApiResult.Success -> when (val launch = result.data) {
                // Balance payment finishes synchronously, so the order counts as paid straight
                // away.
                MallPaymentLaunch.Balance -> {
                    updateState { it.copy(submitting = false) }
                    sendOrderCreated(orderNo)
                }
                is MallPaymentLaunch.Alipay -> {
                    // The attempt and the recovery record are stored before the launch effect is
                    // sent. This way the platform callback always finds a matching attempt, and
                    // submitting stays true while the external app is open.
                    pendingExternalPayment = OrderExternalPaymentAttempt(
                        orderNo = orderNo,
                        queryChannel = MallPaymentQueryChannel.ALIPAY,
                    )
                    savePendingLiveMallPayment(orderNo, mallType, MallPaymentQueryChannel.ALIPAY)
                    sendEffect(launch.toOrderConfirmEffect(orderNo))
                }
                is MallPaymentLaunch.WeChat -> {
                    pendingExternalPayment = OrderExternalPaymentAttempt(
                        orderNo = orderNo,
                        queryChannel = MallPaymentQueryChannel.WECHAT_APP,
                    )
                    savePendingLiveMallPayment(orderNo, mallType, MallPaymentQueryChannel.WECHAT_APP)
                    sendEffect(launch.toOrderConfirmEffect(orderNo))
                }
            }
            is ApiResult.Error -> openCreatedOrderIfAvailable(result.message)
            is ApiResult.NetworkError -> openCreatedOrderIfAvailable("网络异常，请到订单详情确认支付状态")
            else -> openCreatedOrderIfAvailable("支付发起失败，请到订单详情重试")
        }
    }

    private fun finishAlipay(event: OrderConfirmEvent.AlipayFinished) {
        // Results for another order or channel, or arriving when no attempt is waiting for the
        // platform, are ignored. beginBackendConfirmation returns the advanced attempt, or null to
        // abort.
        if (!pendingExternalPayment.isAwaitingPlatform(event.orderNo, MallPaymentQueryChannel.ALIPAY)) return
        val current = pendingExternalPayment
            .beginBackendConfirmation(event.orderNo, MallPaymentQueryChannel.ALIPAY) ?: return
        pendingExternalPayment = current
        confirmExternalPayment(event.orderNo, MallPaymentQueryChannel.ALIPAY, event.result.unconfirmedPaymentMessage())
    }

    private fun finishWeChatPayment(event: OrderConfirmEvent.WeChatPaymentFinished) {
        if (!pendingExternalPayment.isAwaitingPlatform(event.orderNo, MallPaymentQueryChannel.WECHAT_APP)) return
        val current = pendingExternalPayment
            .beginBackendConfirmation(event.orderNo, MallPaymentQueryChannel.WECHAT_APP) ?: return
        pendingExternalPayment = current
        confirmExternalPayment(event.orderNo, MallPaymentQueryChannel.WECHAT_APP, event.result.unconfirmedPaymentMessage())
    }

    private fun confirmExternalPayment(
        orderNo: String,
        queryChannel: MallPaymentQueryChannel,
        unconfirmedMessage: String = "支付未完成，请稍后到订单中心查看",
    ) {
        // Polls the payment result up to EXTERNAL_PAYMENT_QUERY_ATTEMPTS times, waiting
        // EXTERNAL_PAYMENT_QUERY_INTERVAL_MS before every attempt after the first.
        updateState { it.copy(submitting = true) }
        launch(dispatchers.io) {
            repeat(EXTERNAL_PAYMENT_QUERY_ATTEMPTS) { attempt ->
                if (attempt > 0) delay(EXTERNAL_PAYMENT_QUERY_INTERVAL_MS)
                // Before each query the attempt must still be confirming this order on this
                // channel. If something else has cleared or replaced it, polling stops quietly.
                if (!pendingExternalPayment.isConfirmingBackend(orderNo, queryChannel)) return@launch
                when (val result = repository.queryPayResult(orderNo, queryChannel)) {
                    is ApiResult.Success -> if (result.data) {
                        pendingExternalPayment = null
                        updateState { it.copy(submitting = false) }
                        sendOrderCreated(orderNo)
                        return@launch
                    }
                    is ApiResult.Error -> if (attempt == EXTERNAL_PAYMENT_QUERY_ATTEMPTS - 1) {
                        pendingExternalPayment = null
                        updateState { state -> state.copy(submitting = false) }
                        sendEffect(OrderConfirmEffect.ShowToast(result.message.ifBlank { "支付结果确认失败" }))
                        return@launch
                    }
                    else -> Unit
                }
            }
            // Example: three unpaid answers end the loop about 1.6 s of delays later. If the
            // attempt is still pending, it is cleared and unconfirmedMessage is shown.
            if (!pendingExternalPayment.isConfirmingBackend(orderNo, queryChannel)) return@launch
            pendingExternalPayment = null
            updateState { state -> state.copy(submitting = false) }
            sendEffect(OrderConfirmEffect.ShowToast(unconfirmedMessage))
        }
    }

    /** 仅普通商城的直播订单保存支付恢复记录。 */
    private fun savePendingLiveMallPayment(
        orderNo: String,
        mallType: Int,
        queryChannel: MallPaymentQueryChannel,
    ) {
        // Also skipped when there are no validated live sources. When the store is null, saved
        // defaults to true and nothing is logged.
        if (mallType != 0) return
        val snapshot = currentState
        if (snapshot.validatedLiveSources.isEmpty()) return
        val saved = pendingLiveMallPaymentStore?.save(
            userId = currentUserId,
            orderNo = orderNo,
            returnLiveRoomId = snapshot.validatedLiveRoomId,
            returnLiveSessionId = snapshot.validatedLiveSessionId,
            liveSources = snapshot.validatedLiveSources,
            queryChannel = queryChannel,
        ) ?: true
        if (!saved) AppLog.e(
            "LivePaymentRecovery",
            "直播普通商城支付恢复记录未保存: userId=$currentUserId",
        )
    }

    private fun savePendingLiveMallYikePayment(orderNo: String, paymentNo: String) {
        val confirm = currentState.confirm
        // A pre-order that hasn't loaded gives a null mallType, which also fails this check and
        // skips the record.
        if (confirm?.mallType != 0) return
        val snapshot = currentState
        if (snapshot.validatedLiveSources.isEmpty()) return
        val saved = pendingLiveMallPaymentStore?.saveYikePending(
            userId = currentUserId,
            orderNo = orderNo,
            yikePaymentNo = paymentNo,
            returnLiveRoomId = snapshot.validatedLiveRoomId,
            returnLiveSessionId = snapshot.validatedLiveSessionId,
            liveSources = snapshot.validatedLiveSources,
        ) ?: true
        if (!saved) AppLog.e(
            "LivePaymentRecovery",
            "直播普通商城易科支付恢复记录未保存: userId=$currentUserId",
        )
    }

    private fun clearPendingLiveMallPayment(orderNo: String) {
        // Needs a positive user id and a non-blank order number before touching the store.
        if (currentUserId <= 0L || orderNo.isBlank()) return
        pendingLiveMallPaymentStore?.clear(currentUserId, orderNo)
    }

    private fun sendOrderCreated(orderNo: String) {
        val snapshot = currentState
        val sources = snapshot.validatedLiveSources
        // The confirmed record is written only for a positive user id, a non-blank order and at
        // least one live source. Here a null store counts as a failure and is logged.
        if (currentUserId > 0L && orderNo.isNotBlank() && sources.isNotEmpty()) {
            val stored = pendingLiveMallPaymentStore?.saveConfirmed(
                userId = currentUserId,
                orderNo = orderNo,
                returnLiveRoomId = snapshot.validatedLiveRoomId,
                returnLiveSessionId = snapshot.validatedLiveSessionId,
                liveSources = sources,
            ) ?: false
            if (!stored) AppLog.e(
                "LivePaymentRecovery",
                "直播普通商城成交补报任务未保存: userId=$currentUserId",
            )
        }
        // The OrderCreated effect is always sent, whether or not the record was stored.
        sendEffect(
            OrderConfirmEffect.OrderCreated(
                orderNo = orderNo,
                liveRoomId = snapshot.validatedLiveRoomId,
                liveSessionId = snapshot.validatedLiveSessionId,
                liveSources = sources,
            ),
        )
    }

    private fun openCreatedOrderIfAvailable(message: String = ""): Boolean {
        // Returns false and changes nothing when no order has been created. Callers then handle
        // the case themselves.
        val orderNo = currentState.createdOrderNo.takeIf { it.isNullOrBlank().not() } ?: return false
        updateState { state -> state.copy(activeSheet = null, submitting = false) }
        sendEffect(
            OrderConfirmEffect.OpenOrderDetail(
                orderNo = orderNo,
                isBeiMallOrder = currentState.confirm?.mallType == 1,
                message = message,
            ),
        )
        return true
    }

    private fun completeYikePayment(orderNo: String) {
        // Resets every Yike flag along with submitting, so the foreground collector cannot fire
        // again for this order.
        updateState { state ->
            state.copy(
                submitting = false,
                pendingYikeOrder = null,
                awaitingYikeCashierReturn = false,
                yikeCashierWentBackground = false,
            )
        }
        sendOrderCreated(orderNo)
    }

    private fun failYikePayment(message: String) {
        updateState { state ->
            state.copy(
                submitting = false,
                awaitingYikeCashierReturn = false,
                yikeCashierWentBackground = false,
            )
        }
        sendEffect(OrderConfirmEffect.ShowToast(message))
    }

    /** 向后端确认易科支付结果。 */
    private fun confirmYikePayment(launchFailed: Boolean) {
        // Without a pending Yike order there is nothing to confirm, and the error toast is shown
        // straight away.
        val order = currentState.pendingYikeOrder ?: return failYikePayment("支付订单信息缺失，请稍后查询订单")
        launch(dispatchers.io) { pollYikePaymentResult(launchFailed, order) }
    }

    /**
     * Polls the Yike business order after the cashier step, writing each fetched order into state
     * and ending in one completion or failure call. Fulfillment success completes the payment,
     * while FAILED and MANUAL_REVIEW statuses, a final query error, or running out of attempts all
     * call failYikePayment with a message.
     */
    private suspend fun pollYikePaymentResult(launchFailed: Boolean, pending: YikeBusinessOrder) {
        // A failed cashier launch gets a single check; otherwise poll up to YIKE_QUERY_ATTEMPTS times.
        val maxAttempts = if (launchFailed) 1 else YIKE_QUERY_ATTEMPTS
        repeat(maxAttempts) { attempt ->
            when (val queryResult = yikePaymentRepository.queryBusinessOrder(
                pending.paymentNo,
                PaymentSceneKey.MALL,
                pending.businessOrderNo,
            )) {
                is ApiResult.Success -> {
                    val business = queryResult.data
                    updateState { it.copy(pendingYikeOrder = business) }
                    if (business.isFulfillmentSucceeded) {
                        completeYikePayment(business.businessOrderNo)
                        // Because repeat is inline, this return leaves the whole function, so the
                        // fallback failure below never runs.
                        return
                    }
                    when (business.fulfillmentStatus) {
                        "FAILED" -> {
                            clearPendingLiveMallPayment(business.businessOrderNo)
                            failYikePayment("支付履约失败，请联系客服处理")
                            return
                        }
                        "MANUAL_REVIEW" -> {
                            pendingLiveMallPaymentStore?.markYikeManualReview(currentUserId, business.businessOrderNo)
                            failYikePayment("支付已确认，订单处理中，请联系客服核对")
                            return
                        }
                        else -> Unit
                    }
                }
                is ApiResult.Error -> if (attempt == maxAttempts - 1 && !launchFailed) {
                    failYikePayment(queryResult.message)
                    return
                }
                else -> Unit
            }
            // There is no wait after the final attempt.
            if (attempt + 1 < maxAttempts) delay(YIKE_QUERY_INTERVAL_MS)
        }
        failYikePayment(
            if (launchFailed) {
                "收银台打开失败，支付结果尚未确认，请稍后查询订单"
            } else {
                "支付结果处理中，请在订单列表中查询"
            }
        )
    }

    private suspend fun proceedYikePayment(
        orderNo: String,
        method: YikePaymentMethod,
        integralDeductionCount: Int,
    ) {
        // The integral deduction count goes to the business order. It is 0 for any mall type other
        // than 0.
        when (val created = yikePaymentRepository.createBusinessOrder(
            PaymentSceneKey.MALL,
            orderNo,
            method,
            integralDeductionCount = integralDeductionCount,
        )) {
            is ApiResult.Success -> if (created.data.isFulfillmentSucceeded) {
                // 后端已完成履约，直接按支付成功处理。
                completeYikePayment(orderNo)
            } else {
                // 保存待支付恢复记录后拉起易科收银台。
                savePendingLiveMallYikePayment(orderNo, created.data.paymentNo)
                // yikeCashierLaunch marks a cashier as open. The init collector waits for the app
                // to return to the foreground, and handleYikeCashierLaunch handles a cashier that
                // fails to open.
                updateState { state ->
                    state.copy(pendingYikeOrder = created.data, awaitingYikeCashierReturn = true, yikeCashierWentBackground = false)
                }
                sendEffect(
                    OrderConfirmEffect.LaunchYikeCashier(
                        method = method,
                        paymentNo = created.data.paymentNo,
                        checkoutToken = created.data.checkoutToken,
                    ),
                )
            }
            is ApiResult.Error -> openCreatedOrderIfAvailable(created.message)
            is ApiResult.NetworkError -> openCreatedOrderIfAvailable("在线支付发起失败，请检查网络")
            else -> openCreatedOrderIfAvailable("在线支付发起失败，请稍后重试")
        }
    }

    private fun integralContext(): IntegralDeductionContext? {
        val state = currentState
        // There is no context before the pre-order loads, and the controller gets null.
        val confirm = state.confirm ?: return null
        return IntegralDeductionContext(
            scene = IntegralDeductionScene.MALL,
            bizId = preOrderNo,
            couponId = confirm.couponId,
            addressId = confirm.addressId,
            baseAmount = integralBaseAmount(confirm),
            payableBefore = payableBeforeIntegral(state),
            couponAmount = (state.couponFee ?: confirm.couponFee).toDoubleOrNull() ?: 0.0,
            expressType = state.shippingType,
            freightFee = confirm.freightFee.toDoubleOrNull() ?: 0.0,
            availableIntegralFallback = confirm.userIntegral,
        )
    }

    /**
     * Sum of labor, additional, fixed-price and freight amounts, with unparseable values counted
     * as 0. Example: "100" + "20.5" + "abc" + "8" = 128.5.
     */
    private fun integralBaseAmount(confirm: OrderConfirm): Double = (confirm.totalLaborCost.toDoubleOrNull() ?: 0.0) +
        (confirm.totalAdditionalAmount.toDoubleOrNull() ?: 0.0) +
        (confirm.totalFixedPrice.toDoubleOrNull() ?: 0.0) +
        (confirm.freightFee.toDoubleOrNull() ?: 0.0)

    /**
     * error is non-null whenever either coupon source failed, even if some coupons were loaded.
     */
    private data class CouponLoadResult(
        val coupons: List<Coupon>,
        val error: String?,
    )

    companion object {
        // Three queries 800 ms apart bound the external payment polling in confirmExternalPayment.
        private const val EXTERNAL_PAYMENT_QUERY_ATTEMPTS = 3
        private const val EXTERNAL_PAYMENT_QUERY_INTERVAL_MS = 800L
        private const val YIKE_QUERY_ATTEMPTS = 8
        private const val YIKE_QUERY_INTERVAL_MS = 1500L
    }
}

/*
 * Pure helpers behind the mall order-confirm screen: they choose the starting and offered payment
 * methods from an OrderConfirm, build the MallOrderCreateRequest from confirm data plus screen
 * state, and turn payment launches and platform results into effects and messages. Extensions on a
 * nullable OrderExternalPaymentAttempt guard the external payment flow, so an attempt moves from
 * AWAITING_PLATFORM to CONFIRMING_BACKEND only for a matching order number and query channel. The
 * money helpers format the payable amount and prefer the confirmed integral preview when integral
 * is selected.
 */

/**
 * The mallType value for BEI mall orders, which pay only by "yue" and always request integral use.
 */
private const val BEI_MALL_TYPE = 1

private const val BEI_MALL_PAY_TYPE = "yue"

/**
 * Success gives null, so null means no failure. A server Error passes its own message through,
 * while network and exception cases share one fixed retry prompt.
 */
internal fun ApiResult<*>.couponLoadFailure(): String? = when (this) {
    is ApiResult.Success -> null
    is ApiResult.Error -> message
    is ApiResult.NetworkError, is ApiResult.Exception -> "优惠券加载失败，请重试"
}

fun usesIntegralForMallType(mallType: Int): Boolean =
    mallType == BEI_MALL_TYPE

/**
 * The branch order matters: a BEI mall order gets "yue" even when alipay is open, and with neither
 * switch open the result still falls back to "alipay".
 */
fun initialMallPayType(confirm: OrderConfirm): String = when {
    confirm.mallType == BEI_MALL_TYPE -> BEI_MALL_PAY_TYPE
    confirm.aliPayOpen -> "alipay"
    confirm.yuePayOpen -> "yue"
    else -> "alipay"
}

fun beiMallPaymentMethods(confirm: OrderConfirm): List<PaymentMethodPolicy> =
    if (confirm.mallType == BEI_MALL_TYPE) {
        listOf(legacyMethod(PaymentMethodCode.BALANCE))
    } else {
        emptyList()
    }

/**
 * realName and phone are sent only for shippingType 2 and are blank otherwise. A non-positive
 * addressId becomes null and a missing couponId becomes 0. Live room and session ids are dropped
 * unless they are positive. Both express fields are set only for shippingType 1 once shipping
 * options have loaded.
 */
fun buildMallOrderCreateRequest(
    preOrderNo: String,
    confirm: OrderConfirm,
    state: OrderConfirmState,
    payChannel: String
): MallOrderCreateRequest = MallOrderCreateRequest(
    mallType = confirm.mallType,
    realName = if (state.shippingType == 2) confirm.realName else "",
    phone = if (state.shippingType == 2) confirm.phone else "",
    addressId = confirm.addressId.takeIf { it > 0 },
    couponId = confirm.couponId ?: 0L,
    payType = state.payType.toBackendPayType(),
    useIntegral = usesIntegralForMallType(confirm.mallType),
    preOrderNo = preOrderNo,
    mark = state.mark,
    shippingType = state.shippingType,
    payChannel = payChannel,
    liveRoomId = state.validatedLiveRoomId.takeIf { it > 0L },
    liveSessionId = state.validatedLiveSessionId.takeIf { it > 0L },
    // Express orders with backend shipping options always send version 2
    shippingOptionsVersion = 2.takeIf { state.shippingType == 1 && state.shippingOptions != null },
    expressType = state.selectedExpressType
        .takeIf { state.shippingType == 1 && state.shippingOptions != null }
)

/**
 * Keeps the previous express type while it is still offered and otherwise takes the first option.
 * For example, options [3, 5] with previous 7 give 3, and empty options give null.
 */
fun resolveMallExpressType(
    options: List<MallShippingOptionDto>,
    previous: Int?
): Int? = (previous?.let { prior ->
    options.firstOrNull { it.expressType == prior }
} ?: options.firstOrNull())?.expressType

fun OrderExternalPaymentAttempt?.isAwaitingPlatform(
    orderNo: String,
    queryChannel: MallPaymentQueryChannel
): Boolean =
    this != null &&
        this.orderNo == orderNo &&
        this.queryChannel == queryChannel &&
        phase == OrderExternalPaymentPhase.AWAITING_PLATFORM

fun OrderExternalPaymentAttempt?.isConfirmingBackend(
    orderNo: String,
    queryChannel: MallPaymentQueryChannel
): Boolean =
    this != null &&
        this.orderNo == orderNo &&
        this.queryChannel == queryChannel &&
        phase == OrderExternalPaymentPhase.CONFIRMING_BACKEND

/**
 * Gives null instead of the unchanged attempt when it is not awaiting the platform for this order
 * and channel. A stale or repeated platform result therefore cannot start a second backend
 * confirmation.
 */
fun OrderExternalPaymentAttempt?.beginBackendConfirmation(
    orderNo: String,
    queryChannel: MallPaymentQueryChannel
): OrderExternalPaymentAttempt? =
    takeIf { it.isAwaitingPlatform(orderNo, queryChannel) }
        ?.copy(phase = OrderExternalPaymentPhase.CONFIRMING_BACKEND)

fun AlipayResult.unconfirmedPaymentMessage(): String = when (this) {
    AlipayResult.Cancelled -> "已取消支付"
    is AlipayResult.Failure -> message.ifBlank { "支付失败" }
    // Success and Processing share the same "check the order center later" text, not a success
    // message.
    AlipayResult.Success,
    AlipayResult.Processing -> "支付未完成，请稍后到订单中心查看"
}

fun WeChatPaymentResult.unconfirmedPaymentMessage(): String = when (this) {
    WeChatPaymentResult.Cancelled -> "已取消支付"
    is WeChatPaymentResult.Failure -> message.ifBlank { "微信支付失败" }
    WeChatPaymentResult.Success,
    WeChatPaymentResult.ResultUnknown -> "支付未完成，请稍后到订单中心查看"
}

fun MallPaymentLaunch.toOrderConfirmEffect(orderNo: String): OrderConfirmEffect =
    when (this) {
        is MallPaymentLaunch.Alipay -> OrderConfirmEffect.LaunchAlipay(orderInfo, orderNo)
        is MallPaymentLaunch.WeChat -> OrderConfirmEffect.LaunchWeChatPay(request, orderNo)
        // Balance payment has no platform step, so the effect goes straight to OrderCreated.
        MallPaymentLaunch.Balance -> OrderConfirmEffect.OrderCreated(orderNo)
    }

/**
 * Method order is direct Alipay, then YIKE_ALIPAY, then balance. YIKE_ALIPAY is always offered;
 * the other two depend on the confirm switches.
 */
internal fun legacyMallMethods(confirm: OrderConfirm): List<PaymentMethodPolicy> = buildList {
    if (confirm.aliPayOpen) add(legacyMethod(PaymentMethodCode.ALIPAY_DIRECT))
    add(legacyMethod(PaymentMethodCode.YIKE_ALIPAY))
    if (confirm.yuePayOpen) add(legacyMethod(PaymentMethodCode.BALANCE))
}

/**
 * Every legacy method is AVAILABLE and usable. Codes without a label here show their enum name.
 */
private fun legacyMethod(code: PaymentMethodCode): PaymentMethodPolicy =
    PaymentMethodPolicy(
        code = code,
        displayName = when (code) {
            PaymentMethodCode.BALANCE -> "余额支付"
            PaymentMethodCode.ALIPAY_DIRECT -> "支付宝支付"
            PaymentMethodCode.YIKE_ALIPAY -> "在线支付"
            PaymentMethodCode.YIKE_WECHAT -> "微信支付"
            else -> code.name
        },
        availability = PaymentMethodAvailability.AVAILABLE,
        enabled = true,
        isDefault = false,
        sort = null,
        feeRatePercent = null,
        expireMinutes = null,
    )

/**
 * Yike codes map through their Yike payment method to its selection key. A null receiver or any
 * other code gives null.
 */
internal fun PaymentMethodCode?.toMallPayType(): String? = when (this) {
    PaymentMethodCode.BALANCE -> "yue"
    PaymentMethodCode.ALIPAY_DIRECT -> "alipay"
    PaymentMethodCode.YIKE_ALIPAY,
    PaymentMethodCode.YIKE_WECHAT -> this?.toYikePaymentMethodOrNull()?.toSelectionKey()
    else -> null
}

fun displayPayFee(state: OrderConfirmState): String {
    // The preview is used only when at least one integral is selected. A blank payableAfter falls
    // back to state.payFee and then to confirm.payFee.
    val preview = state.integral.confirmedPreview?.takeIf { state.integral.selectedCount > 0 }
    return preview?.payableAfter?.takeIf { it.isNotBlank() }?.let { formatOrderMoney(it) }
        ?: formatOrderMoney(state.payFee ?: state.confirm?.payFee)
}

/**
 * A value that Money cannot parse is shown as it stands, and a null or blank value shows "0.00".
 */
fun formatOrderMoney(raw: String?): String = raw
    ?.takeIf { it.isNotBlank() }
    ?.let { value -> runCatching { Money.ofYuan(value).formatYuan() }.getOrDefault(value) }
    ?: "0.00"

fun payableBeforeIntegral(state: OrderConfirmState): Double =
    (state.payFee ?: state.confirm?.payFee).toString().toDoubleOrNull() ?: 0.0

fun integralValidationMessage(state: OrderConfirmState): String? = state.integral.validationMessage

fun canUseIntegralDeduction(state: OrderConfirmState): Boolean = state.integral.canUse

fun maxUsableIntegralForUi(state: OrderConfirmState): Int = state.integral.maxUsable
