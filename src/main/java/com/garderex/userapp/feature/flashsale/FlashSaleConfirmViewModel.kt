/*
 * Drives the flash-sale order confirmation screen as an MVI view model. UI events enter through
 * handleEvent, which changes an immutable FlashSaleConfirmState through updateState and emits
 * one-shot FlashSaleConfirmEffect values for navigation, errors and payment launches. Loading
 * first creates or reuses the order number, then fetches the pre-order, shipping quotes, payment
 * methods and addresses, and starts an expiry countdown. Each change to address, express type or
 * coupon resets price confirmation and asks the backend for new totals, and a request counter
 * drops stale replies. Submit runs a fixed chain of guards before payment, which goes either to
 * Alipay or the balance password, confirmed by paymentCallback, or to the Yike business-order
 * flow, confirmed by a query.
 */
package com.garderex.userapp.feature.flashsale

import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.data.remote.api.CheckoutShippingApi
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.FlashSaleOrderInfo
import com.garderex.userapp.domain.model.FlashSalePreOrder
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.expandAvailableYikeChannels
import com.garderex.userapp.domain.model.resolve
import com.garderex.userapp.domain.model.toSelectionKey
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull
import com.garderex.userapp.domain.repository.CouponRepository
import com.garderex.userapp.domain.repository.FlashSaleRepository
import com.garderex.userapp.domain.repository.GoldQuoteRepository
import com.garderex.userapp.domain.repository.IntegralDeductionRepository
import com.garderex.userapp.domain.repository.LockPriceRepository
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCoordinator
import com.garderex.userapp.feature.materialtopup.MaterialTopUpPrepareResult
import com.garderex.userapp.feature.materialtopup.MaterialTopUpRequest
import com.garderex.userapp.feature.materialtopup.MaterialTopUpSubmitResult
import com.garderex.userapp.feature.order.IntegralDeductionController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

// Flash-sale checkout: pre-order → create order → pick address/express/coupon → block insufficient
// material weight (`auBalance < order.totalWeight` opens the material purchase flow) → agreements →
// alipay/balance/online pay.
internal class FlashSaleConfirmViewModel(
    private val preOrderNo: String,
    private val msOrderId: String?,
    private val repository: FlashSaleRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository,
    private val couponRepository: CouponRepository,
    private val paymentSceneRepository: PaymentSceneRepository,
    private val yikePaymentRepository: YikePaymentRepository,
    integralRepository: IntegralDeductionRepository,
    walletRepository: WalletRepository,
    lockPriceRepository: LockPriceRepository,
    goldQuoteWsClient: GoldQuoteWsClient,
    goldQuoteRepository: GoldQuoteRepository,
    private val lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val checkoutShippingApi: CheckoutShippingApi? = null,
    private val materialTopUpCoordinator: MaterialTopUpCoordinator =
        MaterialTopUpCoordinator(walletRepository, goldQuoteWsClient, goldQuoteRepository, userRepository, null, null, null),
) : MviViewModel<FlashSaleConfirmState, FlashSaleConfirmEvent, FlashSaleConfirmEffect>(
    FlashSaleConfirmState(orderNo = msOrderId.orEmpty()),
    dispatchers,
) {
    /**
     * Counter for recomputePrice. Each request increments it and captures the value, and a reply
     * is applied only if no newer request has started since. Example: request 3 is still in flight
     * when request 4 starts, so 3's reply is discarded because 3 != 4.
     */
    @Volatile
    private var priceRequestId = 0L
    /**
     * Handle for the one-second expiry ticker. It is cancelled on restart, on expiry and on
     * successful payment, so no tick changes state after the order is settled.
     */
    private var countdownJob: Job? = null
    /**
     * Latch that lets expireOrder run its effects at most once, even when the countdown, load,
     * submit and requestPayment all detect expiry.
     */
    private var expiredHandled = false
    /**
     * Set once payOrder is sent with a non-zero 贝币 deduction. From then on selectPayType refuses
     * to switch this order to a Yike online method.
     */
    private var integralPaymentAttempted = false

    /**
     * Shares 贝币 deduction state through three lambdas. The controller reads the current integral
     * state and the context derived from the flash-sale state, and it writes its next state back
     * into FlashSaleConfirmState.integral via updateState.
     */
    internal val integralController = IntegralDeductionController(
        integralRepository,
        viewModelScope,
        { currentState.integral },
        { flashSaleIntegralContext(currentState) },
        { next -> updateState { it.copy(integral = next) } },
    )

    /**
     * Address id chosen by the user, even before the pre-order arrives. Load prefers it over the
     * pre-order's own address, and applyAddress overwrites it each time, so later reloads keep the
     * latest choice.
     */
    private var pendingAddressId: Long? = null

    /**
     * Watches the app lifecycle for the whole life of the view model.
     */
    init {
        launch {
            lifecycleState.collect { lifecycle ->
                // Back from an external cashier: re-check the pending online payment.
                if (
                    lifecycle == AppLifecycleState.FOREGROUND &&
                    currentState.pendingYikeOrder != null &&
                    currentState.awaitingYikeCashierReturn
                ) {
                    // The query runs only when a pending Yike order exists and its cashier was
                    // launched. Passing launchFailed false picks the "result being confirmed"
                    // message if the order is not yet fulfilled.
                    confirmYikePayment(launchFailed = false)
                }
            }
        }
    }

    /**
     * Single entry point for UI events. Most cases toggle a dialog flag or delegate to a private
     * method, and the private methods ignore edits to order inputs once flashSalePaymentLocked
     * reports the payment as locked.
     */
    override fun handleEvent(event: FlashSaleConfirmEvent) {
        when (event) {
            is FlashSaleConfirmEvent.Load -> load(event.preOrderNo)
            is FlashSaleConfirmEvent.MaterialBalanceRefreshed -> {
                // NaN, infinite and negative grams are rejected, so a bad refresh never reaches
                // the material check in submit. If no pre-order is loaded yet, preOrder stays null
                // and nothing changes.
                if (event.balanceGrams.isFinite() && event.balanceGrams >= 0.0) {
                    updateState { it.copy(preOrder = it.preOrder?.copy(auBalance = event.balanceGrams)) }
                }
            }
            FlashSaleConfirmEvent.OpenAddressList ->
                sendEffect(FlashSaleConfirmEffect.NavigateToAddressList)
            is FlashSaleConfirmEvent.AddressSelected -> applyAddress(event.address)
            is FlashSaleConfirmEvent.AddressIdSelected -> selectAddressById(event.addressId)
            is FlashSaleConfirmEvent.SelectExpress -> selectExpress(event.type, event.label)
            FlashSaleConfirmEvent.ShowCouponPicker -> openCouponPicker()
            FlashSaleConfirmEvent.HideCouponPicker ->
                updateState { it.copy(showCouponPicker = false) }
            is FlashSaleConfirmEvent.CouponSelected -> selectCoupon(event.couponId, event.title)
            is FlashSaleConfirmEvent.SelectPayType -> selectPayType(event.payType)
            is FlashSaleConfirmEvent.Integral -> {
                // The deduction action is forwarded only when the price is confirmed and not being
                // recomputed, the order is live and unlocked, and both the flash-sale rules and
                // the controller's own state allow deduction. Otherwise the event is dropped
                // silently.
                if (
                    !flashSalePaymentLocked(currentState) &&
                    currentState.isPriceConfirmed &&
                    !currentState.isComputingPrice &&
                    !currentState.isExpired &&
                    flashSaleSupportsIntegralDeduction(currentState) &&
                    currentState.integral.canUse
                ) {
                    integralController.handle(event.action)
                }
            }
            is FlashSaleConfirmEvent.MarkChanged ->
                if (!flashSalePaymentLocked(currentState)) updateState { it.copy(mark = event.value.take(150)) }
            FlashSaleConfirmEvent.ToggleAgreement ->
                updateState { it.copy(agreementChecked = !it.agreementChecked) }
            FlashSaleConfirmEvent.ShowExpressPicker ->
                updateState { it.copy(showExpressPicker = true) }
            FlashSaleConfirmEvent.HideExpressPicker ->
                updateState { it.copy(showExpressPicker = false) }
            FlashSaleConfirmEvent.ShowAgreement -> openAgreement()
            FlashSaleConfirmEvent.HideAgreement ->
                updateState { it.copy(showAgreement = false) }
            FlashSaleConfirmEvent.ShowAntiFraudAgreement -> openAntiFraudAgreement()
            FlashSaleConfirmEvent.HideAntiFraudAgreement ->
                updateState { it.copy(showAntiFraudAgreement = false) }
            FlashSaleConfirmEvent.AgreeAndClose ->
                updateState { it.copy(agreementChecked = true, showAgreement = false) }
            is FlashSaleConfirmEvent.AlipayFinished -> handleAlipayResult(event)
            is FlashSaleConfirmEvent.YikeCashierLaunchResult ->
                handleYikeCashierLaunch(event.opened)
            is FlashSaleConfirmEvent.PayPasswordSubmitted -> onPayPasswordVerified()
            // The password dialog cannot be closed while verification or submission is running, so
            // it stays open until the payment callback resolves it.
            FlashSaleConfirmEvent.DismissPayPassword ->
                if (!currentState.payPasswordVerifying && !currentState.isSubmitting) {
                    updateState { it.copy(showPayPassword = false) }
                }
            FlashSaleConfirmEvent.DismissInsufficientBalance ->
                updateState { it.copy(showInsufficientBalance = false) }
            FlashSaleConfirmEvent.DismissInsufficientMaterial ->
                updateState { it.copy(showInsufficientMaterial = false) }
            // Closes the balance dialog before navigating, so the dialog does not reappear when
            // the user returns from recharge.
            FlashSaleConfirmEvent.GoRecharge -> {
                updateState { it.copy(showInsufficientBalance = false) }
                sendEffect(FlashSaleConfirmEffect.NavigateToRecharge)
            }
            // Closes the insufficient-material panel and starts preparing a material purchase. The
            // confirmation dialog appears only if the coordinator reports Ready.
            FlashSaleConfirmEvent.GoBuyMaterial -> {
                updateState { it.copy(showInsufficientMaterial = false) }
                requestMaterialTopUp()
            }
            FlashSaleConfirmEvent.ConfirmMaterialTopUp -> confirmMaterialTopUp()
            FlashSaleConfirmEvent.DismissMaterialTopUp -> {
                // Ignored while a top-up submit is running, so the confirmation cannot disappear
                // under an in-flight request.
                if (!currentState.isToppingUp) updateState { it.copy(topUpConfirmation = null) }
            }
            FlashSaleConfirmEvent.Submit -> submit()
        }
    }

    /**
     * Asks the coordinator to prepare a material purchase for the weight of the first goods
     * detail, or 0.0 when the order has none. Ready stores the confirmation for the dialog.
     * Blocked shows its message and, when real-name verification is required, also navigates
     * there.
     */
    private fun requestMaterialTopUp() {
        val order = currentState.preOrder ?: return
        val detailWeight = order.orderInfoVo?.orderDetailList?.firstOrNull()?.totalWeight ?: 0.0
        launch(dispatchers.io) {
            when (
                val result = materialTopUpCoordinator.prepare(
                    MaterialTopUpRequest(1, detailWeight, 1),
                )
            ) {
                is MaterialTopUpPrepareResult.Ready ->
                    updateState { it.copy(topUpConfirmation = result.confirmation) }
                is MaterialTopUpPrepareResult.Blocked -> {
                    showError(result.message)
                    if (result.requiresRealName) {
                        sendEffect(FlashSaleConfirmEffect.NavigateToRealName)
                    }
                }
            }
        }
    }

    /**
     * Submits the stored confirmation once. isToppingUp guards against double taps and is cleared
     * on both outcomes. Success clears the dialog and hands the checkout to navigation. Failure
     * keeps topUpConfirmation so the user can retry from the same dialog.
     */
    private fun confirmMaterialTopUp() {
        val confirmation = currentState.topUpConfirmation ?: return
        if (currentState.isToppingUp) return
        updateState { it.copy(isToppingUp = true) }
        launch(dispatchers.io) {
            when (val result = materialTopUpCoordinator.submit(confirmation)) {
                is MaterialTopUpSubmitResult.Success -> {
                    updateState { it.copy(isToppingUp = false, topUpConfirmation = null) }
                    sendEffect(FlashSaleConfirmEffect.NavigateToMaterialPayment(result.checkout))
                }
                is MaterialTopUpSubmitResult.Failure -> {
                    updateState { it.copy(isToppingUp = false) }
                    showError(result.message)
                }
            }
        }
    }

    /**
     * Runs at most once per loaded order: it returns while a load is in progress or once a
     * pre-order is present. A blank argument falls back to the constructor's preOrderNo. If both
     * are blank, an error is shown and no request is made.
     */
    private fun load(requestPreOrderNo: String) {
        if (currentState.isLoading || currentState.preOrder != null) return
        val effectivePreOrderNo = requestPreOrderNo.ifBlank { preOrderNo }
        if (effectivePreOrderNo.isBlank()) {
            updateState { it.copy(error = "缺少预下单号") }
            return
        }
        updateState { it.copy(isLoading = true, error = null) }
        // Agreement text and SVIP status load in their own coroutines and never block the order
        // load.
        prefetchAgreement()
        loadSvipStatus()

        launch(dispatchers.io) {
            // The order must exist before the pre-order is shown. A failed creation has already
            // written the error state, so the coroutine just stops.
            val orderNo = ensureOrderCreated(effectivePreOrderNo) ?: return@launch

            when (val result = repository.loadPreOrder(effectivePreOrderNo)) {
                is ApiResult.Success -> {
                    val order = result.data
                    // A positive expiry at or before now means the window has closed. Zero or
                    // negative means no expiry, and startCountdown then runs no ticker either.
                    // Example: expireTimestamp 1000 with the clock at 1500 expires immediately.
                    if (order.expireTimestamp > 0L && order.expireTimestamp <= currentTimeMillis()) {
                        updateState { it.copy(isLoading = false, remainingSeconds = 0L, isExpired = true) }
                        expireOrder()
                        return@launch
                    }
                    val info = order.orderInfoVo
                    // Shipping quotes are optional: null when the API is absent or the request fails,
                    // empty when the order has no goods detail.
                    val shippingOptions = try {
                        if (checkoutShippingApi == null) {
                            null
                        } else {
                            val od = info?.orderDetailList?.firstOrNull()
                            if (od == null) {
                                emptyList()
                            } else {
                                // Quotes are requested for the first detail's product, with its
                                // weight sent as text. For example, 3.5 is sent as "3.5".
                                checkoutShippingApi.options("SECKILL", od.productId, od.totalWeight.toString())
                            }
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the load coroutine still stops when
                        // cancelled. Every other failure turns into null quotes.
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                    // shippingError is set only when the API exists but returned null. An absent
                    // API therefore never blocks submit, while a failed quote does.
                    updateState {
                        it.copy(
                            isLoading = false,
                            error = null,
                            preOrder = order,
                            addressId = info?.addressId ?: 0L,
                            addressText = info?.fullAddress.orEmpty(),
                            addressName = info?.realName.orEmpty(),
                            addressPhone = info?.phone.orEmpty(),
                            addressIsDefault = info?.isDefaultAddress == true,
                            shippingOptions = shippingOptions,
                            shippingError = if (checkoutShippingApi != null && shippingOptions == null) "运费加载失败，请重试" else null,
                            orderNo = orderNo,
                            payType = resolveInitialPayType(
                                order.alipayOpen,
                                order.yuePayOpen,
                                info?.mallType,
                            ),
                            paymentPolicyLoading = true,
                        )
                    }
                    // Once the methods arrive they replace the initial pay type chosen above;
                    // paymentMethodsLoading covers the wait.
                    loadPaymentMethods(order)
                    startCountdown(order.expireTimestamp)
                    launch { integralController.contextChanged(false, false) }

                    // An earlier user pick wins over the pre-order's address. A non-positive
                    // pre-order id counts as none, so loadAddresses falls back to the default
                    // address or the first one.
                    val preferredAddressId = pendingAddressId ?: info?.addressId?.takeIf { it > 0 }
                    loadAddresses(preferredAddressId)
                }
                is ApiResult.Error ->
                    updateState { it.copy(isLoading = false, error = result.message) }
                is ApiResult.NetworkError ->
                    updateState { it.copy(isLoading = false, error = "加载订单失败，请检查网络后重试") }
                else ->
                    updateState { it.copy(isLoading = false, error = "加载订单失败") }
            }
        }
    }

    private fun loadSvipStatus() {
        // Best effort: only a successful profile updates isSvip, and failures keep the current
        // value.
        launch(dispatchers.io) {
            val profile = userRepository.getProfile()
            if (profile is ApiResult.Success) {
                updateState { it.copy(isSvip = profile.data.isSvip) }
            }
        }
    }

    // Payment methods come from the backend scene policy; the legacy seckill switches are only used
    // when the scene is not configured.
    private suspend fun loadPaymentMethods(order: FlashSalePreOrder) {
        // The allowed codes limit the scene policy to balance, direct Alipay and Yike Alipay. When
        // Yike Alipay is present, its channels are expanded using the Yike projection. The default
        // pay type is the first method marked default, otherwise the first method, otherwise
        // blank.
        when (val policy = paymentSceneRepository.getPolicy()) {
            is ApiResult.Success -> try {
                val scene = policy.data.resolve(
                    PaymentSceneKey.SECKILL,
                    setOf(
                        PaymentMethodCode.BALANCE,
                        PaymentMethodCode.ALIPAY_DIRECT,
                        PaymentMethodCode.YIKE_ALIPAY,
                    ),
                )
                val methods = (if (scene.configured) scene.methods else legacySeckillMethods(order)).let { resolved ->
                    if (resolved.any { it.code == PaymentMethodCode.YIKE_ALIPAY }) {
                        // A failed projection request passes null to the expansion instead of
                        // aborting the load.
                        val projection = (yikePaymentRepository.getProjection() as? ApiResult.Success)?.data
                        resolved.expandAvailableYikeChannels(PaymentSceneKey.SECKILL, projection)
                    } else {
                        resolved
                    }
                }
                // Example: for methods [BALANCE, ALIPAY_DIRECT marked default], payType becomes
                // ALIPAY_DIRECT's seckill pay type. An empty list leaves payType blank, which
                // submit rejects.
                updateState {
                    val defaultCode = methods.firstOrNull { method -> method.isDefault }?.code
                        ?: methods.firstOrNull()?.code
                    it.copy(
                        paymentMethods = methods,
                        paymentPolicyLoading = false,
                        paymentPolicyError = null,
                        payType = defaultCode.toSeckillPayType().orEmpty(),
                    )
                }
            } catch (exception: IllegalArgumentException) {
                // An IllegalArgumentException thrown while resolving or expanding the methods
                // becomes a user message through toSafeUserMessage with a fallback, and is then
                // handled like a policy failure.
                paymentPolicyFailed(
                    exception.message.toSafeUserMessage("支付方式加载失败，请稍后重试"),
                )
            }

            is ApiResult.Error -> paymentPolicyFailed(policy.message)
            else -> paymentPolicyFailed("支付方式加载失败，请重试")
        }
    }

    /**
     * Clears the methods and the pay type, so submit stops at the blank-pay-type guard and shows
     * the stored message. A blank message still gets a fallback toast.
     */
    private fun paymentPolicyFailed(message: String) {
        updateState {
            it.copy(
                paymentMethods = emptyList(),
                paymentPolicyLoading = false,
                payType = "",
                paymentPolicyError = message,
            )
        }
        showError(message.ifBlank { "支付方式加载失败，请重试" })
    }

    /**
     * Reuses the current order number if present, otherwise creates one from the pre-order.
     * Returns the order number, or null after surfacing an error state.
     */
    private suspend fun ensureOrderCreated(effectivePreOrderNo: String): String? {
        val existing = currentState.orderNo.takeIf { it.isNotBlank() }
        if (existing != null) return existing
        // The other arguments are passed as 0 and empty strings. The address and freight are
        // applied later through setAddress in recomputePrice.
        when (val order = repository.createOrder(effectivePreOrderNo, 0, "", "", "")) {
            is ApiResult.Success -> {
                val created = order.data
                // The number is stored first, so a later load after a failed pre-order fetch
                // reuses it instead of creating a second order.
                updateState { it.copy(orderNo = created) }
                return created
            }
            is ApiResult.Error -> {
                updateState { it.copy(isLoading = false, error = order.message) }
                return null
            }
            is ApiResult.NetworkError -> {
                updateState { it.copy(isLoading = false, error = "创建订单失败，请检查网络后重试") }
                return null
            }
            else -> {
                updateState { it.copy(isLoading = false, error = "创建订单失败") }
                return null
            }
        }
    }

    private fun selectAddressById(addressId: Long) {
        // Non-positive ids and locked payments are ignored. Before the pre-order loads, the id is
        // only remembered and load picks it up. After that, the address list is fetched and the
        // matching entry is applied.
        if (addressId <= 0L || flashSalePaymentLocked(currentState)) return
        pendingAddressId = addressId
        if (currentState.preOrder != null) {
            launch(dispatchers.io) { loadAddresses(addressId) }
        }
    }

    private suspend fun loadAddresses(preferredAddressId: Long?) {
        when (val result = userRepository.getAddresses()) {
            is ApiResult.Success -> {
                val current = result.data
                // The choice order is the preferred id, then the default address, then the first
                // one; an empty list applies nothing. Example: preferred id 7 is missing from [3
                // (default), 5], so 3 is selected.
                val selected = current.firstOrNull { it.id == preferredAddressId }
                    ?: current.firstOrNull { it.isDefault }
                    ?: current.firstOrNull()
                if (selected != null) applyAddress(selected)
            }
            else -> {
                // If the list cannot be fetched, the pre-order's own address is applied, but only
                // when its id is positive and it has a recipient name.
                val order = currentState.preOrder?.orderInfoVo
                if (order != null && order.addressId > 0L && order.realName.isNotBlank()) {
                    applyAddress(order.toAddress())
                }
            }
        }
    }

    private fun openCouponPicker() {
        // Opens only when the pre-order allows coupons. The picker shows loading while both coupon
        // sources are fetched, then shows the merged list and any partial-failure message.
        if (currentState.preOrder?.isCoupon != true) return
        updateState { it.copy(showCouponPicker = true, couponLoading = true, couponLoadError = null) }
        launch(dispatchers.io) {
            val loaded = loadAvailableCoupons()
            updateState {
                it.copy(
                    couponOptions = loaded.coupons,
                    couponLoading = false,
                    couponLoadError = loaded.error,
                )
            }
        }
    }

    private suspend fun loadAvailableCoupons(): CouponLoadResult {
        // The two requests run one after the other. Results from the successful ones are
        // concatenated, non-positive ids are dropped, and duplicates keep their first occurrence,
        // so a scene coupon wins over the same id in the order list. Example: scene [1,2] and
        // order [2,3] give [1,2,3].
        val sceneRequest = couponRepository.getSceneCoupons(3)
        val orderRequest = couponRepository.getOrderCoupons(preOrderNo)
        val sceneLoaded = sceneRequest is ApiResult.Success
        val orderLoaded = orderRequest is ApiResult.Success
        val coupons = ((sceneRequest as? ApiResult.Success)?.data.orEmpty() +
            (orderRequest as? ApiResult.Success)?.data.orEmpty())
            .filter { it.id > 0L }
            .distinctBy { it.id }
        return CouponLoadResult(
            coupons = coupons,
            error = if (sceneLoaded && orderLoaded) null else "部分优惠券加载失败，请重试",
        )
    }

    private fun selectCoupon(couponId: Long?, title: String) {
        if (flashSalePaymentLocked(currentState)) return
        // A null or non-positive id clears the coupon, and a blank title falls back to the
        // placeholder text. Each call then recomputes the price.
        updateState {
            it.copy(
                couponId = couponId?.takeIf { id -> id > 0L },
                couponTitle = title.ifBlank { "请选择" },
                showCouponPicker = false,
            )
        }
        recomputePrice()
    }

    private fun applyAddress(address: Address) {
        // Updates the shown address, with region and detail joined without a separator, and
        // remembers its id. It then recomputes the price, so freight follows the new address.
        if (flashSalePaymentLocked(currentState)) return
        pendingAddressId = address.id
        updateState {
            it.copy(
                addressId = address.id,
                addressText = address.region + address.detail,
                addressName = address.recipient,
                addressPhone = address.phone,
                addressIsDefault = address.isDefault,
            )
        }
        recomputePrice()
    }

    private fun selectExpress(type: Int, label: String) {
        if (flashSalePaymentLocked(currentState)) return
        // A new express type invalidates the confirmed price, so the backend recomputes it.
        updateState { it.copy(expressType = type, expressLabel = label, showExpressPicker = false) }
        recomputePrice()
    }

    private fun selectPayType(payType: String) {
        // Repeats and codes not among the loaded methods are ignored. After a deduction payment
        // has been attempted, Yike methods are refused with a message. A successful switch clears
        // the 贝币 selection and tells the controller the context changed, so no selection made
        // under the old pay type survives.
        if (flashSalePaymentLocked(currentState) || currentState.payType == payType) return
        val availableCodes = currentState.paymentMethods.mapNotNull { method -> method.code.toSeckillPayType() }
        if (payType !in availableCodes) return
        if (integralPaymentAttempted && payType.toYikePaymentMethodOrNull() != null) {
            showError("当前订单已发起贝币抵扣付款，请继续使用余额支付或支付宝直付")
            return
        }
        updateState { it.copy(payType = payType) }
        integralController.clear()
        integralController.contextChanged(true, true)
    }

    // Freight and totals are recalculated by the backend; responses of superseded requests are dropped.
    private fun recomputePrice() {
        // The snapshot fixes this request's inputs before state changes. Confirmation is reset and
        // the 贝币 selection cleared on every call, even when no request can be sent yet.
        val snapshot = currentState
        updateState { it.copy(isPriceConfirmed = false, priceError = null) }
        integralController.clear()
        // A request is sent only with a positive address id, an order number and a loaded
        // pre-order. Otherwise the price stays unconfirmed and submit reports it.
        if (snapshot.addressId > 0L && snapshot.orderNo.isNotBlank() && snapshot.preOrder != null) {
            val requestId = synchronized(this) { ++priceRequestId }
            val addressId = snapshot.addressId
            val expressType = snapshot.expressType
            val couponId = snapshot.couponId ?: 0L
            updateState { it.copy(isComputingPrice = true) }
            launch(dispatchers.io) {
                // setAddress takes the loaded order's pre-order number, or the constructor's value
                // when that is blank, together with the created order number.
                val orderNo = snapshot.preOrder.preOrderNo.takeIf { it.isNotBlank() } ?: preOrderNo
                when (val result = repository.setAddress(orderNo, snapshot.orderNo, addressId, expressType, couponId)) {
                    is ApiResult.Success -> {
                        // A stale success returns without touching state. The newer request clears
                        // isComputingPrice when it completes.
                        if (requestId != priceRequestId) return@launch
                        val refreshedInfo = result.data.orderInfoVo
                        // A success without orderInfoVo counts as a failure: the price stays
                        // unconfirmed and an error is set. Otherwise the refreshed pricing is
                        // merged into the existing order info, and the 贝币 controller re-evaluates
                        // against the new totals.
                        updateState {
                            it.copy(
                                isPriceConfirmed = refreshedInfo != null,
                                priceError = if (refreshedInfo == null) "费用计算失败，请重新选择快递方式" else null,
                                preOrder = it.preOrder?.copy(
                                    orderInfoVo = it.preOrder.orderInfoVo?.mergePricing(refreshedInfo),
                                ),
                                isComputingPrice = false,
                            )
                        }
                        if (refreshedInfo != null) {
                            integralController.contextChanged(true, true)
                        }
                    }
                    is ApiResult.Error -> if (requestId == priceRequestId) {
                        updateState { it.copy(isComputingPrice = false, priceError = result.message) }
                        sendEffect(FlashSaleConfirmEffect.ShowError(result.message))
                    }
                    is ApiResult.NetworkError -> if (requestId == priceRequestId) {
                        val message = "费用计算失败，请检查网络"
                        updateState { it.copy(isComputingPrice = false, priceError = message) }
                        sendEffect(FlashSaleConfirmEffect.ShowError(message))
                    }
                    else -> if (requestId == priceRequestId) {
                        val message = "费用计算失败，请重新选择快递方式"
                        updateState { it.copy(isComputingPrice = false, priceError = message) }
                        showError(message)
                    }
                }
            }
        }
    }

    private fun submit() {
        // Guards run in a fixed order and only the first failure is reported: lock, expiry,
        // agreement, pay type, address, shipping error, express choice, express availability,
        // pending or unconfirmed price, material weight, then 贝币 validation. Expiry is also
        // checked against the clock, because the countdown only ticks once a second.
        val snapshot = currentState
        if (flashSalePaymentLocked(snapshot)) return
        val order = snapshot.preOrder ?: return
        val info = order.orderInfoVo ?: return
        if (snapshot.isExpired || (order.expireTimestamp > 0L && order.expireTimestamp <= currentTimeMillis())) {
            expireOrder()
            return
        }

        when {
            !snapshot.agreementChecked ->
                showError("请先同意《云加工协议》《反诈安全协议》")
            snapshot.payType.isBlank() ->
                showError(snapshot.paymentPolicyError ?: "请选择支付方式")
            snapshot.addressId <= 0L ->
                showError("请选择收货地址")
            snapshot.shippingError != null ->
                showError(snapshot.shippingError)
            snapshot.expressType <= 0 ->
                showError("请选择可用快递方式")
            // When quotes are known, the chosen express type must be among them. With null quotes,
            // only a positive type is required.
            snapshot.shippingOptions != null && snapshot.shippingOptions.none { it.expressType == snapshot.expressType } ->
                showError("请选择可用快递方式")
            snapshot.isComputingPrice ->
                showError("费用计算中，请稍候")
            !snapshot.isPriceConfirmed ->
                showError(snapshot.priceError ?: "请重新选择快递方式并确认费用")
            // Example: auBalance 2.0 g against a first-detail weight of 3.5 g opens the material
            // panel. An order without details compares against 0.0, so any non-negative balance
            // passes.
            order.auBalance < (info.orderDetailList.firstOrNull()?.totalWeight ?: 0.0) ->
                // `auBalance` (grams) below the order's gold material weight opens the
                // "insufficient material" purchase panel instead of paying.
                updateState { it.copy(showInsufficientMaterial = true) }
            else -> {
                // Block payment while the 贝币 deduction selection is invalid.
                val integralBlocker = flashSaleIntegralValidation(snapshot)
                if (integralBlocker.isBlank()) {
                    updateState { it.copy(isSubmitting = true) }
                    launch {
                        updateState { it.copy(isSubmitting = false) }
                        requestPayment()
                    }
                } else {
                    showError(integralBlocker)
                }
            }
        }
    }

    // -- Payment ----------------------------------------------------------------

    private fun requestPayment() {
        // Reads a fresh snapshot and checks expiry again, because submit calls this from a
        // launched coroutine.
        val snapshot = currentState
        val order = snapshot.preOrder ?: return
        val info = order.orderInfoVo ?: return
        if (snapshot.isExpired || (order.expireTimestamp > 0L && order.expireTimestamp <= currentTimeMillis())) {
            expireOrder()
            return
        }
        updateState { it.copy(isPreparingPayment = true) }
        // The deduction count is sent only when the flash-sale rules allow deduction; otherwise it
        // is 0.
        val deductIntegralCount = if (flashSaleSupportsIntegralDeduction(snapshot)) {
            snapshot.integral.selectedCount
        } else {
            0
        }
        // Yike online payment goes through the business-order flow instead of payOrder / paymentCallback.
        snapshot.payType.toYikePaymentMethodOrNull()?.let { method ->
            launch(dispatchers.io) { startYikePayment(businessOrderNo = snapshot.orderNo, method = method) }
            // Yike methods return here and never reach payOrder or set integralPaymentAttempted.
            return
        }
        // Recorded before the request is sent, so even a failed deduction payment blocks a later
        // switch to Yike.
        if (deductIntegralCount > 0) integralPaymentAttempted = true
        launch(dispatchers.io) {
            // Only the balance type "yue" is passed through as is; every other non-Yike type is
            // sent as "appAliPay".
            val thirdPayType = if (snapshot.payType == "yue") "yue" else "appAliPay"
            when (val result = repository.payOrder(
                snapshot.orderNo,
                info.mallType,
                snapshot.payType,
                thirdPayType,
                deductIntegralCount,
            )) {
                is ApiResult.Success -> {
                    // If the order expired while the request was in flight, the reply is dropped.
                    // expireOrder has already cleared isPreparingPayment.
                    if (currentState.isExpired) return@launch
                    // The first element of the reply selects the channel. "alipay" needs a
                    // non-blank pay string to launch the SDK, "yue" opens the password dialog, and
                    // anything else is reported as unsupported.
                    when (result.data.first) {
                        "alipay" -> {
                            val payInfo = result.data.second
                            if (!payInfo.isNullOrBlank()) {
                                sendEffect(FlashSaleConfirmEffect.LaunchAlipay(payInfo, snapshot.orderNo))
                            } else {
                                updateState { it.copy(isPreparingPayment = false) }
                                showError("获取支付信息失败")
                            }
                        }
                        "yue" -> updateState { it.copy(showPayPassword = true, isPreparingPayment = false) }
                        else -> {
                            updateState { it.copy(isPreparingPayment = false) }
                            showError("暂不支持该支付方式")
                        }
                    }
                }
                is ApiResult.Error -> {
                    updateState { it.copy(isPreparingPayment = false) }
                    showError(result.message)
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(isPreparingPayment = false) }
                    showError("支付请求失败，请检查网络")
                }
                else -> updateState { it.copy(isPreparingPayment = false) }
            }
        }
    }

    /**
     * Creates a seckill business order for this order number. If the backend already reports
     * fulfilment, the flow finishes at once. Otherwise the pending order is stored, the cashier is
     * launched with its payment number and checkout token, and the lifecycle watcher or a failed
     * launch later confirms the result.
     */
    private suspend fun startYikePayment(
        businessOrderNo: String,
        method: YikePaymentMethod,
    ) {
        when (val created = yikePaymentRepository.createBusinessOrder(PaymentSceneKey.SECKILL, businessOrderNo, method)) {
            is ApiResult.Success -> {
                val financial = created.data
                if (financial.isFulfillmentSucceeded) {
                    finishPaidFlow()
                } else {
                    updateState {
                        it.copy(pendingYikeOrder = financial, awaitingYikeCashierReturn = true, yikeConfirming = false)
                    }
                    sendEffect(
                        FlashSaleConfirmEffect.LaunchYikeCashier(
                            method,
                            financial.paymentNo,
                            financial.checkoutToken,
                        ),
                    )
                }
            }
            is ApiResult.Error -> yikeFailed(created.message)
            else -> yikeFailed("在线支付发起失败，请稍后重试")
        }
    }

    private fun handleYikeCashierLaunch(opened: Boolean) {
        // A successful open waits for the return to the foreground. A failed open clears
        // awaitingYikeCashierReturn first, so the lifecycle watcher cannot start a second query, and
        // then checks immediately in case payment already went through.
        if (opened) return
        updateState { it.copy(awaitingYikeCashierReturn = false, yikeConfirming = false) }
        confirmYikePayment(launchFailed = true)
    }

    private fun confirmYikePayment(launchFailed: Boolean) {
        // Queries by payment number. Only a successful query that reports fulfilment finishes the
        // flow. Any error or unfinished result ends paying with a message that depends on whether
        // the cashier failed to open, and pendingYikeOrder is kept.
        val pending = currentState.pendingYikeOrder ?: run {
            yikeFailed("支付订单信息缺失，请稍后查询秒杀订单")
            return
        }
        launch(dispatchers.io) {
            val result = yikePaymentRepository.queryBusinessOrder(pending.paymentNo, PaymentSceneKey.SECKILL, pending.businessOrderNo)
            if (result is ApiResult.Success && result.data.isFulfillmentSucceeded) {
                finishPaidFlow()
            } else {
                yikeFailed(
                    if (launchFailed) "支付收银台打开失败，请稍后查询秒杀订单" else "支付结果确认中，请稍后查询秒杀订单",
                )
            }
        }
    }

    /**
     * Resets all paying flags together and shows the message, leaving pendingYikeOrder as it is.
     */
    private fun yikeFailed(message: String) { updateState { it.copy(isPreparingPayment = false, awaitingYikeCashierReturn = false, yikeConfirming = false) }; showError(message) }
    /**
     * Stops the countdown so it cannot expire a paid order, and clears the pending Yike state. It
     * then leaves the screen: to the order list when there is no msOrderId, otherwise back to the
     * caller.
     */
    private fun finishPaidFlow() {
        countdownJob?.cancel()
        updateState {
            it.copy(isPreparingPayment = false, pendingYikeOrder = null, awaitingYikeCashierReturn = false, yikeConfirming = false)
        }
        if (msOrderId.isNullOrBlank()) {
            sendEffect(FlashSaleConfirmEffect.NavigateToOrders)
        } else {
            sendEffect(FlashSaleConfirmEffect.NavigateBack)
        }
    }

    private fun handleAlipayResult(event: FlashSaleConfirmEvent.AlipayFinished) {
        if (event.success) {
            // The Alipay status alone doesn't confirm the order; the payment callback must fire.
            completePayment(payType = "alipay")
        } else {
            // A failed or cancelled Alipay result ends paying and shows the SDK message or a
            // fallback.
            updateState { it.copy(isPreparingPayment = false) }
            showError(event.message.ifBlank { "支付未完成" })
        }
    }

    private fun onPayPasswordVerified() {
        // Runs only while the dialog is shown, the order is live and no submit is running.
        // payPasswordVerifying blocks dismissing the dialog until the callback returns.
        if (!currentState.showPayPassword || currentState.isExpired || currentState.isSubmitting) return
        updateState { it.copy(payPasswordVerifying = true) }
        completePayment(payType = "yue")
    }

    // Fires payment-callback twin after successful appAliPay or balance payment to confirm order status.
    private fun completePayment(payType: String) {
        // Uses the snapshot's order number and remark; a blank order number returns before any
        // request. Success stops the countdown, closes the password dialog and navigates like
        // finishPaidFlow. Failures keep the dialog open but clear verifying, so the user can retry
        // or dismiss it.
        val current = currentState
        if (current.orderNo.isBlank()) return
        updateState { it.copy(isPreparingPayment = true) }
        launch(dispatchers.io) {
            when (val result = repository.paymentCallback(current.orderNo, payType, current.mark)) {
                is ApiResult.Success -> {
                    countdownJob?.cancel()
                    updateState { it.copy(isPreparingPayment = false, showPayPassword = false, payPasswordVerifying = false) }
                    if (msOrderId.isNullOrBlank()) sendEffect(FlashSaleConfirmEffect.NavigateToOrders)
                    else sendEffect(FlashSaleConfirmEffect.NavigateBack)
                }
                is ApiResult.Error -> {
                    updateState { it.copy(isPreparingPayment = false, payPasswordVerifying = false) }
                    showError(result.message.ifBlank { "支付结果确认失败，请稍后重试" })
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(isPreparingPayment = false, payPasswordVerifying = false) }
                    showError("支付结果确认失败，请检查网络")
                }
                else -> updateState { it.copy(isPreparingPayment = false, payPasswordVerifying = false) }
            }
        }
    }

    private fun startCountdown(expireTimestamp: Long) {
        // Ticks once a second, publishing the remaining seconds (rounded up), and calls expireOrder once
        // nothing remains. Example: with 2500 ms left it shows 3, 2, 1, then expires on
        // the next tick. A non-positive timestamp starts no ticker.
        countdownJob?.cancel()
        if (expireTimestamp <= 0L) return
        countdownJob = launch {
            while (true) {
                val remaining = expireTimestamp - currentTimeMillis()
                if (remaining <= 0L) break
                updateState { it.copy(remainingSeconds = (remaining + 999) / 1000) }
                delay(1_000L)
            }
            expireOrder()
        }
    }

    private fun expireOrder() {
        // Marks the order expired, stops paying and submitting, and clears 贝币. It then shows the
        // toast and navigates to the order list; the latch stops a second caller from repeating
        // either.
        if (expiredHandled) return
        expiredHandled = true
        countdownJob?.cancel()
        updateState {
            it.copy(isExpired = true, remainingSeconds = 0L, isPreparingPayment = false, isSubmitting = false)
        }
        integralController.clear()
        showError("您的订单已过期")
        sendEffect(FlashSaleConfirmEffect.NavigateToOrders)
    }

    private fun prefetchAgreement() {
        // Fetches the processing agreement only when no content is loaded and no fetch is running.
        // A failure only clears loading and leaves the content blank, so the next open retries.
        if (currentState.agreementContent.isNotBlank() || currentState.agreementLoading) return
        updateState { it.copy(agreementLoading = true) }
        launch(dispatchers.io) {
            when (val content = settingsRepository.getAgreement("cloudProcAgree")) {
                is ApiResult.Success ->
                    updateState { it.copy(agreementContent = content.data.content, agreementLoading = false) }
                else -> updateState { it.copy(agreementLoading = false) }
            }
        }
    }

    private fun openAgreement() {
        // The dialog opens immediately; its content may still be loading.
        updateState { it.copy(showAgreement = true) }
        prefetchAgreement()
    }

    // 反诈协议按需拉取，拉取期间打开弹窗并显示加载。
    private fun openAntiFraudAgreement() {
        updateState { it.copy(showAntiFraudAgreement = true) }
        // The dialog is shown first, and the fetch is skipped when content exists or a fetch is
        // already running. Unlike the processing agreement, a failure here closes the dialog and
        // shows an error.
        if (currentState.antiFraudContent.isNotBlank() || currentState.antiFraudLoading) return
        updateState { it.copy(antiFraudLoading = true) }
        launch(dispatchers.io) {
            when (val content = settingsRepository.getAgreement("anti_fraud")) {
                is ApiResult.Success ->
                    updateState { it.copy(antiFraudContent = content.data.content, antiFraudLoading = false) }
                is ApiResult.Error -> {
                    updateState { it.copy(showAntiFraudAgreement = false, antiFraudLoading = false) }
                    showError(content.message.ifBlank { "反诈协议获取失败" })
                }
                else -> {
                    updateState { it.copy(showAntiFraudAgreement = false, antiFraudLoading = false) }
                    showError("反诈协议获取失败，请稍后重试")
                }
            }
        }
    }

    private fun showError(message: String) = sendEffect(FlashSaleConfirmEffect.ShowError(message))

    /**
     * Coupons merged from both sources, plus a message; error is null only when both requests
     * succeeded.
     */
    private data class CouponLoadResult(
        val coupons: List<Coupon>,
        val error: String?,
    )
}

/*
 * Derives the values that flash-sale checkout needs from order data: payment-type keys, a fallback
 * list of payment methods built from pre-order flags, address text, merged pricing and the first
 * payment type to select. toSeckillPayType and resolveInitialPayType use the same "alipay" and
 * "yue" keys.
 */

/**
 * A null receiver or any code not listed gives null. The two YIKE codes also give null when
 * toYikePaymentMethodOrNull returns null.
 */
internal fun PaymentMethodCode?.toSeckillPayType(): String? = when (this) {
    PaymentMethodCode.ALIPAY_DIRECT -> "alipay"
    PaymentMethodCode.YIKE_ALIPAY,
    PaymentMethodCode.YIKE_WECHAT,
    -> toYikePaymentMethodOrNull()?.toSelectionKey()
    PaymentMethodCode.BALANCE -> "yue"
    else -> null
}

/**
 * Exactly one entry is the default: ALIPAY_DIRECT when alipayOpen is true, otherwise YIKE_ALIPAY,
 * which is always added. For example, alipayOpen false and yuePayOpen true gives YIKE_ALIPAY
 * (default) followed by BALANCE.
 */
internal fun legacySeckillMethods(preOrder: FlashSalePreOrder): List<PaymentMethodPolicy> = buildList {
    if (preOrder.alipayOpen) {
        add(seckillMethod(PaymentMethodCode.ALIPAY_DIRECT, "支付宝支付", isDefault = true))
    }
    add(seckillMethod(PaymentMethodCode.YIKE_ALIPAY, "在线支付", isDefault = !preOrder.alipayOpen))
    if (preOrder.yuePayOpen) {
        add(seckillMethod(PaymentMethodCode.BALANCE, "余额支付", isDefault = false))
    }
}

private fun seckillMethod(
    code: PaymentMethodCode,
    name: String,
    isDefault: Boolean,
): PaymentMethodPolicy = PaymentMethodPolicy(
    code,
    name,
    PaymentMethodAvailability.AVAILABLE,
    true,
    isDefault,
    null,
    null,
    null,
)

/**
 * The parts are joined with no separator between them.
 */
internal val FlashSaleOrderInfo.fullAddress: String
    get() = "$province$city$district$detail"

internal fun FlashSaleOrderInfo.toAddress(): Address = Address(
    id = addressId,
    recipient = realName,
    phone = phone,
    region = "$province$city$district",
    detail = detail,
    isDefault = isDefaultAddress,
)

/** 合入价格刷新返回的金额字段，其余字段保持不变。 */
internal fun FlashSaleOrderInfo.mergePricing(updated: FlashSaleOrderInfo?): FlashSaleOrderInfo {
    if (updated == null) return this
    return copy(
        payFee = updated.payFee,
        freightFee = updated.freightFee,
        couponFee = updated.couponFee,
        proTotalFee = updated.proTotalFee,
    )
}

/** mallType 为 1 且余额可用时优先余额，否则依次取支付宝、余额，都不可用时为空。 */
fun resolveInitialPayType(alipayOpen: Boolean, yuePayOpen: Boolean, mallType: Int?): String = when {
    // For example, mallType 1 with both options open gives "yue", while any other mallType with
    // both open gives "alipay".
    mallType == 1 && yuePayOpen -> "yue"
    alipayOpen -> "alipay"
    yuePayOpen -> "yue"
    else -> ""
}
