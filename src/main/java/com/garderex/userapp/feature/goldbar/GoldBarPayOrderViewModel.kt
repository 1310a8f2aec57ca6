/*
 * Derives what the gold bar payment page needs from configuration: the purchase agreement for a
 * metal type, the payment channels offered, the Yike-expanded method list and whether payment has
 * expired. The agreement lookup matches config entries by a trimmed, lowercased metal key. Channel
 * building maps each PaymentMethodCode to a channel key, drops methods whose switches are off, and
 * keeps only the first method per key.
 */
package com.garderex.userapp.feature.goldbar

import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.dto.GoldBarCheckoutRequest
import com.garderex.userapp.data.remote.dto.MetalConfigDto
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.data.remote.dto.toGoldBarDeliveryMinimumWeights
import com.garderex.userapp.data.remote.dto.toIntegralDeductionConfig
import com.garderex.userapp.domain.model.Agreement
import com.garderex.userapp.domain.model.GoldBarCheckoutSelection
import com.garderex.userapp.domain.model.GoldBarOrderDetail
import com.garderex.userapp.domain.model.GoldBarTransferInfo
import com.garderex.userapp.domain.model.IntegralDeductionConfig
import com.garderex.userapp.domain.model.IntegralDeductionScene
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentSceneAccounts
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.TransferAccount
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.YikePaymentProjection
import com.garderex.userapp.domain.model.availableYikeChannels
import com.garderex.userapp.domain.model.expandAvailableYikeChannels
import com.garderex.userapp.domain.model.purchasePaymentSceneKey
import com.garderex.userapp.domain.model.resolve
import com.garderex.userapp.domain.model.toPaymentMethodCode
import com.garderex.userapp.domain.model.toSelectionKey
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull
import com.garderex.userapp.domain.repository.ESignRepository
import com.garderex.userapp.domain.repository.GoldBarOrderListRepository
import com.garderex.userapp.domain.repository.GoldBarTransferPayRepository
import com.garderex.userapp.domain.repository.IntegralDeductionRepository
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.PurchaseSigningStatus
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.WithdrawRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.feature.order.IntegralDeductionContext
import com.garderex.userapp.feature.order.IntegralDeductionController
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 金条买金协议从 [MetalConfigDto] 推导。
 */
fun resolveGoldBarAgreementPolicy(metalType: Int, configs: List<MetalConfigDto>): GoldBarAgreementPolicy {
    // Metal types 1, 2 and 3 map to keys. Any other value gives an empty key, which the branch
    // below reports as a metal type error rather than a config error.
    val fallbackKey = when (metalType) {
        1 -> "au"
        2 -> "pt"
        3 -> "ag"
        else -> ""
    }
    val cfg = configs.firstOrNull { it.metalType.trim().lowercase() == fallbackKey }
    if (cfg == null) {
        return GoldBarAgreementPolicy(
            title = "买金协议",
            agreementCode = "",
            eSignAgreementId = null,
            error = if (fallbackKey.isBlank()) "金属类型异常" else "协议配置异常，请联系客服"
        )
    }
    val name = cfg.displayName?.trim()?.takeIf { it.isNotBlank() } ?: when (fallbackKey) {
        "pt" -> "铂金"
        "ag" -> "白银"
        else -> "黄金"
    }
    val title = "${name}买金协议"
    val code = (cfg.agreementCode ?: "").trim()
    val esignRaw = (cfg.esignAgreementId ?: "").trim()
    // Only a positive integer counts. For example, "12" gives 12L, while "0", "-3" or "abc" give
    // null.
    val esign = esignRaw.toIntOrNull()?.takeIf { it > 0 }?.toLong()
    val err = when {
        // Flags an error when the esign id is unusable, or when it is absent and the code is also
        // blank. For example, code "X" with an empty esign id passes with esignId null.
        esign == null && (esignRaw.isNotEmpty() || code.isBlank()) -> "协议配置异常，请联系客服"
        else -> null
    }
    return GoldBarAgreementPolicy(title = title, agreementCode = code, eSignAgreementId = esign, error = err)
}

/**
 * Both transfer codes share "transfer", so the later one is dropped by deduplication. Yike codes
 * take their selection key, or null if they don't convert.
 */
private fun PaymentMethodCode.toGoldBarPayKey(): String? = when (this) {
    PaymentMethodCode.ALIPAY_TRANSFER,
    PaymentMethodCode.BANK_TRANSFER -> "transfer"
    PaymentMethodCode.ALIPAY_DIRECT -> "alipay"
    PaymentMethodCode.YIKE_ALIPAY,
    PaymentMethodCode.YIKE_WECHAT -> toYikePaymentMethodOrNull()?.toSelectionKey()
    PaymentMethodCode.BALANCE -> "yue"
    else -> null
}

/** 把支付方式转换为金条支付渠道：按开关过滤，并按 key 去重。 */
fun List<PaymentMethodPolicy>.toGoldBarPayChannels(
    onlinePaymentIsOpen: Boolean,
    directPayCode: String,
    balancePayEnabled: Boolean
): List<GoldBarPayChannel> {
    val result = mutableListOf<GoldBarPayChannel>()
    for (method in this) {
        val key = method.code.toGoldBarPayKey() ?: continue
        when {
            // Direct Alipay needs online payment open and a non-blank directPayCode. Balance needs
            // its own switch.
            method.code == PaymentMethodCode.ALIPAY_DIRECT && (!onlinePaymentIsOpen || directPayCode.isBlank()) -> continue
            method.code == PaymentMethodCode.BALANCE && !balancePayEnabled -> continue
        }
        if (result.any { it.key == key }) continue
        val name = when (key) {
            "alipay" -> "在线支付"
            "yue" -> "余额支付"
            "transfer" -> "转账支付"
            "yike" -> method.displayName.takeIf { it.isNotBlank() } ?: "在线支付"
            "yike_wechat" -> method.displayName.takeIf { it.isNotBlank() } ?: "微信支付"
            else -> method.displayName
        }
        result.add(GoldBarPayChannel(key = key, name = name))
    }
    return result
}

fun resolveGoldBarPaymentMethods(
    methods: List<PaymentMethodPolicy>,
    policySceneKey: PaymentSceneKey,
    projection: YikePaymentProjection?
): List<PaymentMethodPolicy> {
    return methods.expandAvailableYikeChannels(
        sceneKey = policySceneKey,
        projection = projection
    )
}

/**
 * An expireMs of 0 or less means no local deadline. For example, expireMs 1000 with nowMs 1000
 * counts as expired.
 */
fun isGoldBarPaymentExpired(
    serverExpired: Boolean,
    expireMs: Long,
    nowMs: Long
): Boolean = serverExpired || (expireMs > 0 && nowMs >= expireMs)

/*
 * Drives a gold bar payment order screen in one of two modes: paying an existing order whose
 * number comes from the route, or an in-app checkout described by a selection parsed from the
 * route argument. Setup either clears loading or sends a Load event. In checkout mode, a loop
 * refreshes the quote every three seconds while the app is in the foreground and the screen is
 * idle. Points deduction is worked out by previewing the checkout request, and lifecycle changes
 * go to GoldBarPayOrderLifecycleCollector.
 */

class GoldBarPayOrderViewModel(
    orderNo: String,
    private val repository: GoldBarOrderListRepository,
    internal val payRepository: GoldBarTransferPayRepository,
    private val userRepository: UserRepository,
    private val walletRepository: com.garderex.userapp.domain.repository.WalletRepository,
    private val settingsApi: com.garderex.userapp.data.remote.api.MiniProgramConfigApi,
    private val imagePicker: com.garderex.userapp.core.platform.ImagePicker,
    private val integralDeductionRepository: IntegralDeductionRepository,
    internal val alipayPayment: com.garderex.userapp.core.platform.AlipayPayment,
    private val settingsRepository: com.garderex.userapp.domain.repository.SettingsRepository,
    private val withdrawRepository: com.garderex.userapp.domain.repository.WithdrawRepository,
    private val paymentSceneRepository: com.garderex.userapp.domain.repository.PaymentSceneRepository,
    internal val yikePaymentRepository: com.garderex.userapp.domain.repository.YikePaymentRepository,
    private val eSignRepository: ESignRepository,
    internal val lifecycleState: kotlinx.coroutines.flow.StateFlow<com.garderex.userapp.core.platform.AppLifecycleState> =
    com.garderex.userapp.core.platform.AppLifecycle.state,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val depositOnly: Boolean = false,
    private val materialTopUpAllowed: Boolean = false,
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>( 
    initialState = GoldBarPayOrderState(depositOnly = depositOnly),
    dispatchers = dispatchers,
) {
    private var appConfig: MiniProgramConfigDto? = null
    private var countdownJob: kotlinx.coroutines.Job? = null
    private var pricePreviewGeneration = 0L
    private var signingRevision = 0L
    // While this is non-null the quote loop stops refreshing, so a submitted checkout keeps the
    // price it was sent with.
    internal var submittedCheckout: GoldBarCheckoutRequest? = null

    // A non-null selection puts the model into checkout mode, which empties orderNo and starts the
    // quote refresh loop.
    internal val selection = GoldBarCheckoutSelection.fromRouteArgument(orderNo)

    // App 采集下单（带 selection）时不沿用路由里的订单号
    var orderNo: String = if (selection == null) orderNo else ""
        // The refresh loop runs only while this stays blank, so setting an order number here also
        // stops quote refreshes.
        private set

    // effectiveAmount returns null when there is no selection. Otherwise it previews the current
    // checkout request with payMethod "yue" and the candidate amount. A successful preview that
    // has no integralPreview becomes Error(503), and other failures are passed through unchanged.
    private val integralController = IntegralDeductionController(
        repository = integralDeductionRepository,
        scope = viewModelScope,
        currentState = { currentState.integral },
        currentContext = ::integralContext,
        updateState = { integral -> updateState { copy(integral = integral) } },
        previewOverride = { amount ->
            selection?.let { currentState.appCheckoutRequest().copy(payType = "yue", integralDeductionCount = amount) }
                ?.let { request ->
                    when (val preview = repository.previewSelection(request)) {
                        is ApiResult.Success -> preview.data.integralPreview?.let { ApiResult.Success(it.toDomain(amount)) }
                            ?: ApiResult.Error(503, "贝币抵扣试算暂不可用")
                        is ApiResult.Error -> preview
                        is ApiResult.NetworkError -> preview
                        is ApiResult.Exception -> preview
                    }
                }
        },
    )

    init {
        // With no selection and a blank order number there is nothing to load, so only the loading
        // flag is cleared.
        if (selection == null && orderNo.isBlank()) updateState { copy(loading = false) }
        else sendEvent(GoldBarPayOrderEvent.Load)
        // App 实时报价刷新：每 3 秒刷新一次
        if (selection != null) launch {
            // The loop ends only when its coroutine is cancelled.
            while (isActive) {
                kotlinx.coroutines.delay(3_000)
                // Background ticks are skipped rather than paused, so the next refresh comes on
                // the first three-second tick after the app returns to the foreground.
                if (lifecycleState.value != com.garderex.userapp.core.platform.AppLifecycleState.FOREGROUND) continue
                val s = currentState
                // 加载中、试算中或已提交订单时不刷新报价
                if (!s.loading && !s.pricePreviewLoading && submittedCheckout == null && this@GoldBarPayOrderViewModel.orderNo.isBlank()) refreshAppQuote()
            }
        }
        // Background and foreground changes drive the Yike cashier return and the compliance
        // refresh.
        launch { lifecycleState.collect(GoldBarPayOrderLifecycleCollector(this@GoldBarPayOrderViewModel)) }
    }

    /*
     * Turns each screen event of the gold-bar payment order flow into a state change, a one-shot
     * effect or a call to a private handler. Plain field edits become copies of the current state
     * through updateState, while toasts and navigation go out through sendEffect and leave state
     * untouched. Integral deduction is handed to a separate controller, which receives integral
     * actions unchanged and is also notified when the delivery address changes.
     */

    override fun handleEvent(event: GoldBarPayOrderEvent) {
        when (event) {
            GoldBarPayOrderEvent.Load -> load()
            is GoldBarPayOrderEvent.SetDeliveryType -> setDeliveryType(event.type)
            GoldBarPayOrderEvent.NextStep -> goNextStep()
            GoldBarPayOrderEvent.PrevStep -> goPrevStep()
            is GoldBarPayOrderEvent.SetCourierIndex -> setCourierIndex(event.index)
            is GoldBarPayOrderEvent.ReceiverNameChanged -> updateState { it.copy(receiverName = event.value) }
            is GoldBarPayOrderEvent.ReceiverPhoneChanged -> updateState { it.copy(receiverPhone = event.value) }
            is GoldBarPayOrderEvent.PickupDateChanged -> updateState { it.copy(pickupReservationDate = event.value) }
            GoldBarPayOrderEvent.OpenPickupCalendar -> loadPickupAvailableDates()
            // Only a toast is sent; state stays the same, so the chosen pickup date is not
            // cleared.
            GoldBarPayOrderEvent.PickupUnavailableDateClicked -> sendEffect(GoldBarPayOrderEffect.ShowToast("该日期不可预约"))
            is GoldBarPayOrderEvent.AddressSelected -> {
                updateState { it.copy(address = event.address) }
                // The address is written before the controller is notified, so any state it reads
                // already holds the new address.
                integralController.contextChanged()
            }
            GoldBarPayOrderEvent.OpenAddress -> sendEffect(GoldBarPayOrderEffect.NavigateAddressList)
            is GoldBarPayOrderEvent.SetPayType -> setPayType(event.key)
            is GoldBarPayOrderEvent.SwitchTransferType -> switchType(event.isBank)
            is GoldBarPayOrderEvent.TransferOrderNoChanged -> updateState { it.copy(transferOrderNo = event.value) }
            GoldBarPayOrderEvent.PickVoucher -> pickVoucher()
            is GoldBarPayOrderEvent.RemoveVoucher -> updateState {
                // Drops just the image at event.index, so images a, b, c with index 1 become a, c;
                // an index outside the list leaves it unchanged.
                it.copy(voucherImages = it.voucherImages.filterIndexed { index, _ -> index != event.index })
            }
            GoldBarPayOrderEvent.ToggleAgreement -> toggleAgreement()
            GoldBarPayOrderEvent.ShowAgreement -> openAgreement()
            GoldBarPayOrderEvent.DismissAgreement -> updateState { it.copy(showAgreementSheet = false) }
            GoldBarPayOrderEvent.ConfirmAgreement -> {
                // Local confirmation only applies when no e-sign agreement is in use
                if (currentState.eSignAgreementId == null) {
                    // Agreement and dialog visibility change in one copy; when an e-sign id
                    // exists, nothing changes and the dialog stays open.
                    updateState { it.copy(agreedAgreement = true, showAgreementSheet = false) }
                }
            }
            GoldBarPayOrderEvent.OpenAntiFraudAgreement -> openAntiFraudAgreement()
            GoldBarPayOrderEvent.DismissAntiFraudAgreement -> updateState { it.copy(showAntiFraudSheet = false) }
            GoldBarPayOrderEvent.OpenSubmitGuide -> openSubmitGuide()
            GoldBarPayOrderEvent.DismissSubmitGuide -> updateState { it.copy(showSubmitGuideSheet = false) }
            // The amount text is read from the current state when the event arrives.
            GoldBarPayOrderEvent.CopyAmount -> sendEffect(GoldBarPayOrderEffect.ShowToast("金额已复制：${currentState.transferPayAmountText}"))
            GoldBarPayOrderEvent.CopyAccount -> {
                // orEmpty sends a missing account or missing current account down the same branch
                // as a blank one, so all three give the no-account toast.
                val account = currentState.currentAccount?.account.orEmpty()
                if (account.isBlank()) sendEffect(GoldBarPayOrderEffect.ShowToast("暂无可复制账号"))
                else sendEffect(GoldBarPayOrderEffect.ShowToast("已复制：$account"))
            }
            is GoldBarPayOrderEvent.Submit -> submit(event.agreed)
            is GoldBarPayOrderEvent.Integral -> integralController.handle(event.action)
            GoldBarPayOrderEvent.DismissBalanceInsufficientDialog -> updateState { it.copy(showBalanceInsufficientDialog = false) }
            GoldBarPayOrderEvent.RequestRecharge -> {
                // The dialog flag is cleared before the navigation effect, so the state no longer
                // asks for the dialog when the screen comes back.
                updateState { it.copy(showBalanceInsufficientDialog = false) }
                sendEffect(GoldBarPayOrderEffect.NavigateRecharge)
            }
            GoldBarPayOrderEvent.DismissPayPasswordSheet -> updateState { it.copy(showPayPasswordSheet = false) }
            is GoldBarPayOrderEvent.PayPasswordSubmitted -> submitBalanceOrder(event.password)
            is GoldBarPayOrderEvent.YikeCashierLaunchResult -> handleYikeCashierLaunch(event.opened)
            // Runs inside launch, so handleEvent returns before the policy load finishes.
            GoldBarPayOrderEvent.RetryPaymentPolicy -> launch { loadPaymentPolicy() }
        }
    }

    /*
     * Drives the gold bar payment page by loading either an existing order's details or a live quote
     * for a new checkout selection, then filling the page state from the result. load() runs in one
     * coroutine in a fixed order: the config must load first, then user context, then the order or
     * quote. After that the state is updated, and the price preview, countdown, transfer info, metal
     * balance, policies, audit tips and integral deduction follow. A paid order ends with a
     * SubmitSuccess effect.
     */
    /**
     * State, events and effects go through MviViewModel; load() writes state only through updateState
     * and emits through sendEffect.
     */





    // 加载配置、用户信息与订单（或实时报价），刷新页面状态后依次拉取后续数据
    private fun load() {
        // Clears any earlier loadError so a retry starts from a clean loading state.
        updateState { it.copy(loading = true, error = null) }
        launch {
            // If the config step reports failure, the rest of this load is skipped.
            if (!loadConfig()) return@launch
            loadUserContext()
            // With no selection, or with an order number already present, the existing order is
            // fetched; only a selection without an order number asks for a quote.
            val result = if (selection == null || orderNo.isNotBlank()) {
                // 已有订单模式：直接拉取订单详情
                repository.getDetail(orderNo)
            } else {
                // 实时创建模式：先调报价，再把报价转成订单详情
                val quoteResult = repository.previewSelection(currentState.appCheckoutRequest())
                // Non-success results pass through unchanged, so the one when below handles both
                // modes.
                when (quoteResult) {
                    is ApiResult.Success -> {
                        val quote = quoteResult.data.quote
                        if (quote != null) {
                            ApiResult.Success(quote.toDomain())
                        } else {
                            // A success with no quote becomes an error, and its message is shown
                            // as loadError.
                            ApiResult.Error(503, "贵金属报价暂不可用")
                        }
                    }
                    is ApiResult.Error -> quoteResult
                    is ApiResult.NetworkError -> quoteResult
                    is ApiResult.Exception -> quoteResult
                }
            }
            when (result) {
                is ApiResult.Success -> {
                    val data = result.data
                    // Any selection marks this as a realtime draft, even when the detail was
                    // fetched by order number. For example, a selection with order number "A1"
                    // gives realtimeDraft true and hasOrderNo true, so the order's deliveryType is
                    // used and checkoutMode is 2.
                    val realtimeDraft = selection != null || data.checkoutMode == "APP_REALTIME"
                    val hasOrderNo = realtimeDraft && orderNo.isNotBlank()
                    // A baseFee that can't be parsed becomes a 0.0 price, while a shippingFee that
                    // can't be parsed leaves quotedPrice null.
                    val apiCourierOptions = data.shippingOptions?.map {
                        CourierOption(
                            id = it.expressType,
                            name = it.name,
                            cod = it.cod,
                            expressType = it.expressType,
                            price = it.baseFee.toDoubleOrNull() ?: 0.0,
                            quotedPrice = it.shippingFee.toDoubleOrNull()
                        )
                    }
                    // Template options are built only when the server sends no shippingOptions; in
                    // that case DEFAULT_COURIER_INDEX is selected instead of 0.
                    val courierOptions = apiCourierOptions
                        ?: buildCourierListByTemplate(data.landFreight, data.airFreight)
                    updateState {
                        it.copy(
                            loading = false,
                            detail = data,
                            realtimeCheckout = realtimeDraft,
                            fixedCheckout = hasOrderNo,
                            courierList = courierOptions,
                            courierIndex = if (data.shippingOptions == null) DEFAULT_COURIER_INDEX else 0,
                            receiverName = data.receiverName,
                            receiverPhone = data.receiverPhone,
                            pickupReservationDate = data.pickupReservationDate,
                            depositOnly = it.depositOnly || selection?.depositOnly == true,
                            deliveryType = if (hasOrderNo) data.deliveryType else 3,
                            countdownText = formatCountdownText(data.expireMs, currentTimeMillis()),
                            countdownExpired = isGoldBarPaymentExpired(data.expired, data.expireMs, currentTimeMillis()
                            )
                        )
                    }
                    // Realtime drafts skip this refresh.
                    if (!realtimeDraft) {
                        refreshPricePreview()
                    }
                    // 已支付或已完成的实时订单不再倒计时
                    if (!realtimeDraft || hasOrderNo && data.payStatus != 1 && data.status != 10) {
                        startCountdown(data.expireMs, data.expired)
                    }
                    // These follow-up loads are keyed by the order's metalType.
                    loadTransferInfo(data.metalType)
                    loadMetalBalance(data.metalType)
                    loadPaymentPolicy()
                    // 已有订单：按订单的支付方式回显渠道
                    if (hasOrderNo && data.payType.isNotBlank()) {
                        // A YIKE_WECHAT payment maps to the "yike_wechat" channel; other payment
                        // methods leave transferIsBank unchanged.
                        updateState {
                            it.copy(
                                selectedPayType = if (data.paymentMethod == "YIKE_WECHAT") "yike_wechat" else data.payType,
                                transferIsBank = when (data.paymentMethod) {
                                    "BANK_TRANSFER" -> true
                                    "ALIPAY_TRANSFER" -> false
                                    else -> it.transferIsBank
                                },
                            )
                        }
                    }
                    loadAgreementPolicy(data.metalType)
                    loadAuditTips()
                    integralController.setConfigAndPreview(appConfig?.toIntegralDeductionConfig(IntegralDeductionScene.GOLD_BAR)
                            ?: IntegralDeductionConfig(false))
                    // 已支付订单：直接发出支付成功副作用
                    if (hasOrderNo && (data.payStatus == 1 || data.status == 10)) {
                        sendEffect(GoldBarPayOrderEffect.SubmitSuccess(buildGoldBarPaymentSuccess(
                            state = currentState,
                            orderNo = orderNo,
                            payType = data.payType,
                        )))
                    }
                }
                is ApiResult.Error -> updateState { it.copy(loading = false, error = result.message) }
                is ApiResult.NetworkError -> updateState { it.copy(loading = false, error = "加载失败，请稍后重试") }
                else -> updateState { it.copy(loading = false) }
            }
        }
    }

    /*
     * Fills the gold-bar pay-order screen state from four sources: the mini-program config, the user
     * profile and its addresses, the wallet balances, and the transfer payee accounts. Each private
     * loader calls one API or repository, matches its ApiResult and merges the successful data into
     * the shared state through updateState. The loaders write separate fields, so their order does not
     * change the result. Most failures leave the state untouched, a config failure sets an error, and
     * transfer-info failures appear only as toast effects.
     */
    /**
     * Holds the last config that loaded successfully and is reset to null when a load fails.
     */
    /**
     * Returns true only when the config call succeeds, so a caller can branch on it. Null or blank
     * pickup fields become a dash placeholder instead of empty text.
     */
    private suspend fun loadConfig(): Boolean =
        when (val result = safeApiCall { settingsApi.getConfig() }) {
            is ApiResult.Success -> {
                val cfg = result.data
                appConfig = cfg
                updateState {
                    copy(
                        deliveryMinimumWeights = cfg.metalConfigs.toGoldBarDeliveryMinimumWeights(),
                        onlinePaymentIsOpen = cfg.onlinePaymentIsOpen == true,
                        balancePayEnabled = cfg.goldBarMallBalancePayEnabled == true,
                        pickupStoreName = cfg.pickupShopName?.takeIf { it.isNotBlank() }
                            ?: "—",
                        pickupStoreAddress = cfg.pickupAddress?.takeIf { it.isNotBlank() } ?: "—",
                        pickupStoreHours = cfg.pickupBusinessHours?.takeIf { it.isNotBlank() }
                            ?: "—"
                    )
                }
                true
            }
            else -> {
                // Clearing the cache here means appConfig never holds a config from before a
                // failed reload.
                appConfig = null
                updateState { copy(deliveryMinimumWeights = null, loading = false, error = "履约克重配置加载失败，请重试") }
                false
            }
        }

    /** Points, vip, identity verification, default address and cash balance. */
    private suspend fun loadUserContext() {
        when (val profile = userRepository.getProfile()) {
            is ApiResult.Success -> {
                val u = profile.data
                updateState {
                    copy(
                        userIntegral = u.integral,
                        isSvip = u.isSvip,
                        realNameVerified = u.realNameStatus == VerifyStatus.VERIFIED
                    )
                }
            }
            else -> {}
        }
        when (val addrResult = userRepository.getAddresses()) {
            is ApiResult.Success -> {
                // Prefers the address flagged as default and falls back to the first one. An empty
                // list leaves userAddress unchanged.
                val defaultAddr = addrResult.data.firstOrNull { it.isDefault }
                    ?: addrResult.data.firstOrNull()
                if (defaultAddr != null) {
                    updateState { copy(address = defaultAddr) }
                }
            }
            else -> {}
        }
        when (val balResult = walletRepository.getBalance()) {
            is ApiResult.Success ->
                updateState { copy(userBalance = balResult.data.cashBalance.fen / 100.0) }
            else -> {}
        }
    }

    /** Balance of the given metal type. */
    private suspend fun loadMetalBalance(metalType: Int) {
        when (val balResult = walletRepository.getBalance()) {
            is ApiResult.Success -> {
                // Code 2 maps to platinum and 3 to silver. Every other value, unknown codes
                // included, falls back to gold.
                val metal = when (metalType) {
                    2 -> MetalType.PLATINUM
                    3 -> MetalType.SILVER
                    else -> MetalType.GOLD
                }
                // A metal with no entry in the map yields 0.0. Otherwise the stored value is
                // divided by 100, so 250 becomes 2.5.
                val balanceInGrams = balResult.data.metalBalances[metal]?.centigram?.toDouble()?.div(100) ?: 0.0
                updateState { copy(currentMetalBalance = balanceInGrams) }
            }
            else -> {}
        }
    }

    private suspend fun loadTransferInfo(goldBarMallType: Int) {
        when (val result = payRepository.loadTransferInfo(goldBarMallType)) {
            is ApiResult.Success -> {
                val data = result.data
                // Bank-card transfer is preselected only when there is no Alipay account and a
                // bank card exists. If both exist, the flag stays false.
                val bankCardOnly = (data.alipay == null) && (data.bankCard != null)
                updateState { copy(transferInfo = data, transferIsBank = bankCardOnly, directPayCode = data.directPayCode) }
                // The state is updated before this check, so empty transfer info is still stored
                // when the toast is sent.
                if (!data.hasAny) {
                    sendEffect(GoldBarPayOrderEffect.ShowToast("暂无可用收款账户"))
                }
            }

            is ApiResult.Error -> {
                // Shows the server's error message as it was returned.
                sendEffect(GoldBarPayOrderEffect.ShowToast(result.message))
            }

            is ApiResult.NetworkError, is ApiResult.Exception -> {
                sendEffect(GoldBarPayOrderEffect.ShowToast("获取转账信息失败"))
            }
        }
    }

    /*
     * Loads the payment methods for a gold bar order and stores them in the screen state.
     * loadPaymentPolicy fetches the policy and resolves the purchase scene for the order's metal type.
     * If that scene is not configured, it shows the gold bar mall's Yike channels instead. Otherwise
     * it adds Yike data, drops direct Alipay when there is no pay code, and checks transfer methods
     * against the scene's receiving accounts. It then builds the pay channels and the default choice.
     * It reads detail, directPayCode and transferInfo from the current state, so these must be set
     * before it runs.
     */
    private suspend fun loadPaymentPolicy() {
        // Clears any earlier error so the screen shows only the result of this load.
        updateState { copy(paymentPolicyLoading = true, error = null) }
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
                    val scene = r.data.resolve(
                        sceneKey = key,
                        allowedMethods = setOf(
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
                            projectionResult.data.availableYikeChannels(PaymentSceneKey.GOLD_BAR_MALL).map { channel ->
                                PaymentMethodPolicy(
                                    code = channel.paymentMethod.toPaymentMethodCode(),
                                    displayName = channel.displayName,
                                    availability = PaymentMethodAvailability.AVAILABLE,
                                    enabled = true,
                                    isDefault = false,
                                    sort = null,
                                    feeRatePercent = channel.feeRatePercent,
                                    expireMinutes = channel.expireMinutes,
                                )
                            }
                        } else {
                            emptyList()
                        }
                        // This path sets only these fields, so selectedPayType keeps its earlier
                        // value.
                        updateState {
                        copy(
                            paymentPolicyConfigured = false,
                            paymentMethods = fallback,
                            paymentPolicyLoading = false,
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
                            policySceneKey = key,
                            projection = (projectionResult as? ApiResult.Success)?.data,
                        )
                    }
                    // Direct Alipay needs a pay code; without one it is hidden.
                    if (runtime.any { it.code == PaymentMethodCode.ALIPAY_DIRECT }) {
                        // Reads the code already in state, so loadTransferInfo must run first.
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
                            copy(transferInfo = info?.copy(alipay = null, bankCard = null))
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
                            allowedMethods = visibleMethods,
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
                    // selectedPayType is kept below. The state builds its channels from the filtered
                    // runtime list, so methods hidden above never appear as channels.
                    val selected = runtime.firstOrNull { it.isDefault }?.code?.toGoldBarPayKey()
                    updateState {
                        copy(
                            paymentPolicyLoading = false,
                            paymentPolicyConfigured = true,
                            paymentMethods = runtime,
                            selectedPayType = selected ?: selectedPayType,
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

    /*
     * Drives a two-step gold bar payment order screen through an MVI view model: step 1 validates the
     * delivery choice and fetches a price preview, and step 2 is reached only once that preview is
     * ready. Delivery type and courier changes reset the preview flags, advance a generation counter
     * and request a new preview. Loaded payment channels and transfer accounts are folded into state.
     * A countdown job ends the order with a toast and a back request when time runs out.
     */
    /**
     * While non-null, setDeliveryType and setCourierIndex ignore all input, just as they do for a
     * fixed checkout.
     */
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
                username = item.username,
                bankName = item.bankName,
                code = transferCode,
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
                transferIsBank = nextTransfer.alipay == null && nextTransfer.bankCard != null,
            )
        }
        return buildSet {
            if (nextTransfer.alipay != null) add(PaymentMethodCode.ALIPAY_TRANSFER)
            if (nextTransfer.bankCard != null) add(PaymentMethodCode.BANK_TRANSFER)
        }
    }

    /**
     * Clears the selection and the methods behind the channels. A blank message
     * falls back to the same default text in both state and toast.
     */
    private fun paymentPolicyFailed(message: String) {
        updateState {
            copy(
                selectedPayType = "",
                paymentMethods = emptyList(),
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
        countdownJob = launch { runCountdown(this@GoldBarPayOrderViewModel, serverExpired, expireMs) }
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

    /*
     * Prices a gold bar payment order on the server and keeps the result in MVI state.
     * refreshPricePreview first checks the current order detail and delivery choice, then marks the
     * preview as loading and asks the repository for a price. A response is applied only if no newer
     * request has started, and the integral controller is told its context changed afterwards.
     * Failures clear the ready flag and send a toast effect, while appCheckoutRequest builds the
     * checkout payload from state and the non-null checkout selection.
     */


    /**
     * pricePreviewLoading stays true only while a request is in flight, and pricePreviewReady
     * becomes true only after a matching successful response.
     */
    private fun refreshPricePreview() {
        // With a checkout selection, pricing goes through refreshAppQuote and the generation
        // counter is not advanced.
        if (selection != null) {
            refreshAppQuote()
            return
        }
        // The counter is bumped before the validity checks, so even a call that returns early
        // makes any pending response stale. For example, request 1 is in flight, a second call
        // sets the counter to 2, and response 1 is then dropped because 1 != 2.
        val generation = ++pricePreviewGeneration
        // The coroutine reuses this snapshot, so the response is checked against and merged into
        // the state as it was when the request was sent.
        val state = currentState
        val detail = state.detail
        // Only an unpaid, unexpired order in status 7 without a chosen pay type is priced.
        if (detail == null || orderNo.isBlank() ||
            detail.payStatus != 0 ||
            detail.status != 7 ||
            detail.payType.isNotBlank() ||
            detail.expired
        ) {
            updateState {
                it.copy(
                    pricePreviewLoading = false,
                    pricePreviewReady = false,
                )
            }
            return
        }
        // Only delivery type 1 sends an express type; every other type sends null.
        val selectedExpressType = if (state.deliveryType == 1) {
            // getOrNull returns null for an out-of-range index, such as index 0 on an empty
            // courier list, and the next check then rejects the request.
            state.courierList.getOrNull(state.courierIndex)?.expressType
        } else {
            null
        }
        // Express delivery cannot be priced until a courier is selected.
        if (state.deliveryType == 1 && selectedExpressType == null) {
            updateState {
                it.copy(
                    pricePreviewLoading = false,
                    pricePreviewReady = false,
                )
            }
            return
        }
        updateState {
            it.copy(
                pricePreviewLoading = true,
                pricePreviewReady = false,
            )
        }
        launch {
            when (val result = repository.previewPrice(orderNo, state.deliveryType, selectedExpressType)) {
                is ApiResult.Success -> {
                    if (generation != pricePreviewGeneration) return@launch
                    val preview = result.data
                    // The preview must match the delivery method it was requested for.
                    if (preview.deliveryType != state.deliveryType ||
                        (state.deliveryType == 1 && preview.expressType != selectedExpressType)
                    ) {
                        updateState {
                            it.copy(
                                pricePreviewLoading = false,
                                pricePreviewReady = false,
                            )
                        }
                        sendEffect(GoldBarPayOrderEffect.ShowToast("计价结果与当前履约方式不一致"))
                        return@launch
                    }
                    // Only deliveryType and the price fields come from the preview; every other
                    // field is kept from the snapshot detail.
                    val updatedDetail = detail.copy(
                        deliveryType = preview.deliveryType,
                        payAmount = preview.payAmount,
                        payHandlingFee = preview.payHandlingFee,
                        shippingFee = preview.shippingFee,
                        laborAmount = preview.laborAmount,
                        extraFee = preview.extraFee,
                    )
                    updateState {
                        it.copy(
                            detail = updatedDetail,
                            pricePreviewLoading = false,
                            pricePreviewReady = true,
                        )
                    }
                    // Runs only after the new amounts are in state, so the controller sees the
                    // updated detail.
                    integralController.contextChanged(true)
                }
                is ApiResult.Error -> {
                    if (generation != pricePreviewGeneration) return@launch
                    updateState {
                        it.copy(
                            pricePreviewLoading = false,
                            pricePreviewReady = false,
                        )
                    }
                    // A blank server message falls back to the default toast text.
                    sendEffect(GoldBarPayOrderEffect.ShowToast(result.message.ifBlank { "价格试算失败，请重试" }))
                }
                else -> {
                    if (generation != pricePreviewGeneration) return@launch
                    updateState {
                        it.copy(
                            pricePreviewLoading = false,
                            pricePreviewReady = false,
                        )
                    }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("价格试算失败，请重试"))
                }
            }
        }
    }

    /**
     * requireNotNull throws IllegalArgumentException when selection is null, so this only works on
     * the checkout-selection path.
     */
    private fun GoldBarPayOrderState.appCheckoutRequest(): GoldBarCheckoutRequest {
        val checkoutSelection = requireNotNull(selection)
        return GoldBarCheckoutRequest(
            clientRequestId = checkoutSelection.requestId,
            productId = checkoutSelection.productId,
            quantity = checkoutSelection.quantity,
            cartIds = checkoutSelection.cartIds,
            deliveryType = deliveryType,
            expressType = courierList.getOrNull(courierIndex)?.expressType.takeIf { deliveryType == 1 },
            // Every Yike payment method is submitted as "yike".
            payType = if (selectedPayType.toYikePaymentMethodOrNull() != null) "yike" else selectedPayType,
            // Integral deduction only applies to balance payment.
            integralDeductionCount = integral.selectedCount.takeIf { selectedPayType == "yue" },
        )
    }

    /*
     * Keeps the gold-bar checkout's price preview current and turns a confirmed checkout into a locked
     * order that is then paid by the chosen method. refreshAppQuote asks the repository for a quote
     * and writes detail, courier options and payable amount into state. lockAndPay records the request
     * in submittedCheckout, locks the order, stores orderNo, then starts the countdown and hands off
     * to payFixedCheckout. Both submittedCheckout and a non-blank orderNo stop further previews, and
     * submittedCheckout also blocks switchType, so the checkout cannot change once payment has begun.
     */
    // Part of GoldBarPayOrderViewModel. This excerpt holds the price-preview refresh,
    // the locked payment start, the error reporting and the payment-method routing.
    // Members used here but declared elsewhere in the class:
    //   var orderNo: String
    //   private fun startCountdown(expireMs: Long, serverExpired: Boolean)
    //   private fun appCheckoutRequest(state: GoldBarPayOrderState): GoldBarCheckoutRequest
    //   private fun switchTypeState(z: Boolean, state: GoldBarPayOrderState): GoldBarPayOrderState
    //   private suspend fun reloadPurchaseAgreement()
    //   private fun submitTransfer(s: GoldBarPayOrderState, detail: GoldBarOrderDetail)
    //   private fun submitBalanceStart(s: GoldBarPayOrderState)
    //   private fun submitAlipay(s: GoldBarPayOrderState)
    //   private fun submitYike(s: GoldBarPayOrderState, method: YikePaymentMethod)
    /**
     * Bumped by every preview request so that only the newest response is applied: if previews 1
     * and 2 are both in flight, a late reply to 1 sees generation 2 and is dropped.
     */
    /**
     * Set before the lock call and cleared only on ApiResult.Error.
     */
    private fun refreshAppQuote() {
        if (submittedCheckout != null || orderNo.isNotBlank()) return
        val overrideRequest = currentState.appCheckoutRequest()
        val generation = ++pricePreviewGeneration
        updateState { copy(loading = true) }
        launch {
            val result = repository.previewSelection(overrideRequest)
            // A newer preview or an already submitted checkout makes this result stale.
            if (generation != pricePreviewGeneration || submittedCheckout != null) return@launch
            // A success without a quote falls to the else branch, like a failure, and disables
            // confirming.
            val checkout = if (result is ApiResult.Success) result.data else null
            val quote = checkout?.quote
            if (quote != null && checkout != null) {
                val detail = quote.toDomain()
                val previousDetail = currentState.detail
                updateState {
                    val options = quote.shippingOptions?.map {
                        // An unparsable baseFee becomes 0.0, while an unparsable shippingFee stays
                        // null.
                        CourierOption(it.expressType, it.name, it.cod, it.expressType, it.baseFee.toDoubleOrNull() ?: 0.0, it.shippingFee.toDoubleOrNull())
                    } ?: courierList
                    // indexOfFirst gives -1 when the quoted express type is absent, so the
                    // selection falls back to index 0.
                    copy(
                        detail = detail,
                        loading = false,
                        courierList = options,
                        courierIndex = options
                            .indexOfFirst { it.expressType == quote.expressType }
                            .coerceAtLeast(0),
                        pricePreviewReady = overrideRequest.deliveryType != 1 || options.isNotEmpty(),
                        quotedOnlinePayAmount = checkout.actualPayAmount?.toDoubleOrNull(),
                    )
                }
                // The integral controller is told only when the pay amount or shipping fee moved;
                // with no earlier detail, the new values are compared against null.
                if (previousDetail?.payAmount != detail.payAmount || previousDetail?.shippingFee != detail.shippingFee) {
                    integralController.contextChanged()
                }
            } else {
                updateState { copy(loading = false, pricePreviewReady = false) }
            }
        }
    }

    private fun lockAndPay(request: GoldBarCheckoutRequest) {
        // Set before launching so that a preview still in flight is discarded at its staleness
        // check.
        submittedCheckout = request
        updateState { copy(submitting = true, loading = false) }
        launch {
            when (val result = repository.lockForPayment(request)) {
                is ApiResult.Success -> {
                    val detailDto = result.data
                    // This path leaves submittedCheckout set, so previews and type switches stay
                    // blocked.
                    if (detailDto.orderNo.isBlank()) {
                        updateState { copy(submitting = false) }
                        sendEffect(GoldBarPayOrderEffect.ShowToast("订单结果待确认，请重试"))
                        return@launch
                    }
                    orderNo = detailDto.orderNo
                    val detail = detailDto.toDomain()
                    updateState {
                        copy(
                            detail = detail,
                            submitting = false,
                            pricePreviewReady = true,
                            fixedCheckout = true,
                            fixedPayAmount = detailDto.actualPayAmount?.toDoubleOrNull(),
                            quotedOnlinePayAmount = null,
                        )
                    }
                    // A payStatus of 1 or a status of 10 sends SubmitSuccess at once, with no
                    // countdown and no payment step.
                    if ((detail.payStatus == 1) || detail.status == 10) {
                        sendEffect(GoldBarPayOrderEffect.SubmitSuccess(buildGoldBarPaymentSuccess(currentState, orderNo, request.payType)))
                        return@launch
                    }
                    startCountdown(detail.expireMs, detail.expired)
                    // payFixedCheckout reads currentState, which already holds the locked detail.
                    // Transfer orders stop here and wait for a later call.
                    if (request.payType != "transfer") payFixedCheckout(currentState)
                }
                is ApiResult.Error -> {
                    // Must be cleared before refreshAppQuote, which returns early while a checkout
                    // is recorded.
                    submittedCheckout = null
                    updateState { copy(submitting = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast(result.message))
                    refreshAppQuote()
                }
                else -> {
                    // Other results keep submittedCheckout, so the checkout stays frozen.
                    updateState { copy(submitting = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("订单结果待确认，请重试"))
                }
            }
        }
    }

    internal suspend fun showPaymentError(message: String) {
        sendEffect(GoldBarPayOrderEffect.ShowToast(message))
        // A message containing either substring reloads the purchase agreement.
        if (selection != null && (message.contains("协议") || message.contains("签署"))) reloadPurchaseAgreement()
    }

    private fun payFixedCheckout(state: GoldBarPayOrderState) {
        val detail = state.detail
        // Nothing is paid once the order has expired by flag, by countdown or by clock. For
        // example, expireMs equal to the current time returns here.
        if (detail == null || state.countdownExpired || isGoldBarPaymentExpired(detail.expired, detail.expireMs, currentTimeMillis())) return
        // A Yike mapping takes precedence over the string pay types. An unmatched type falls
        // through the when and does nothing.
        state.selectedPayType.toYikePaymentMethodOrNull()?.let {
            submitYike(state, it)
            return
        }
        when (state.selectedPayType) {
            "yue" -> submitBalanceStart(state)
            "transfer" -> submitTransfer(state, detail)
            "alipay" -> submitAlipay(state)
        }
    }

    private fun switchType(isBank: Boolean) {
        if (currentState.fixedCheckout || submittedCheckout != null) return
        val transfer = currentState.transferInfo ?: return
        // Switching is refused when the chosen transfer option, bank card or Alipay, is absent.
        if ((if (isBank) transfer.bankCard else transfer.alipay) == null) return
        updateState { switchTypeState(isBank, this) }
    }

    /*
     * Drives the gold bar payment order screen: it holds GoldBarPayOrderState, loads pickup
     * reservation dates for delivery type 2, and loads the purchase agreement that can block checkout.
     * reloadPurchaseAgreement fetches the app config, caches it in appConfig and passes control to
     * loadAgreementPolicy. That method resolves the agreement for the order's metal type, then either
     * refreshes e-sign status or loads CMS agreement HTML through loadCmsAgreement. These steps share
     * signingRevision, so a config response that arrives after a newer load has started is dropped.
     * Failures reach the screen as ShowToast effects rather than as error state.
     */
    /**
     * Config from the last successful fetch; while it is null, policy resolution sees an empty
     * metal config list.
     */

    private fun switchTypeState(isBank: Boolean, state: GoldBarPayOrderState): GoldBarPayOrderState =
        state.copy(transferIsBank = isBank)

    private fun loadPickupAvailableDates() {
        val state = currentState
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
        updateState { copy(pickupAvailableDates = emptyList(), pickupDatesLoaded = false) }
        launch {
            // Error shows the server message or a fallback toast; result kinds other than Success,
            // Error and NetworkError leave the dates empty and not loaded.
            when (val result = withdrawRepository.getAvailableReservationDates(
                metalType = detail.metalType,
                weight = weightValue,
            )) {
                is ApiResult.Success -> {
                    updateState {
                        copy(
                            pickupAvailableDates = result.data,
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
        val metalType = (currentState.detail ?: return).metalType
        // Taking a new revision here invalidates any earlier reload that is still waiting on its
        // config request.
        val revision = ++signingRevision
        // Checkout is blocked from this point; the failure branch clears only agreementLoading, so
        // agreementBlocked stays true until a later load succeeds.
        updateState {
            copy(
                agreementRetry = false,
                agreementLoading = true,
                agreementBlocked = true,
            )
        }
        when (val configResult = safeApiCall { settingsApi.getConfig() }) {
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
                agreementRetry = false,
                agreementTitle = policy.title,
                agreementCode = policy.agreementCode,
                eSignAgreementId = policy.eSignAgreementId,
                agreementConfigError = policy.error,
                agreementLoading = false,
                eSignCompleted = false,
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
                agreementLoading = true,
            )
        }
        when (val result = settingsRepository.getAgreement(code)) {
            is ApiResult.Success -> updateState {
                copy(
                    agreementHtml = result.data.content,
                    agreementLoading = false,
                    showAgreementSheet = showSheet || showAgreementSheet,
                )
            }
            is ApiResult.Error -> {
                // Every failure path clears agreementContentLoading so the spinner cannot stick;
                // any existing HTML is left unchanged.
                updateState { copy(agreementLoading = false) }
                sendEffect(GoldBarPayOrderEffect.ShowToast(result.message.ifBlank { "协议内容获取失败，请稍后重试" }))
            }
            is ApiResult.NetworkError -> {
                updateState { copy(agreementLoading = false) }
                sendEffect(GoldBarPayOrderEffect.ShowToast("协议内容获取失败，请稍后重试"))
            }
            else -> updateState { copy(agreementLoading = false) }
        }
    }

    /*
     * Drives the gold bar pay-order screen as an MVI view model. It opens the anti-fraud agreement
     * sheet, fetching that agreement's HTML once and then reusing the copy held in state. It also
     * refreshes the e-signature status in one of two modes. Without realtimeCheckout it only asks
     * whether the agreement is completed; with it, it reads the purchase signing status, and a
     * revision counter keeps stale responses from changing state.
     */
    // Bumped on every realtime signing check so that responses of older checks are ignored.
    private fun openAntiFraudAgreement() {
        updateState { it.copy(showAntiFraudSheet = true) }
        // The sheet is already shown at this point, so HTML that is already loaded reopens it
        // without a request.
        if (currentState.antiFraudHtml.isNotBlank()) return
        launch {
            updateState { it.copy(antiFraudLoading = true) }
            when (val result = settingsRepository.getAgreement("anti_fraud")) {
                is ApiResult.Success -> {
                    updateState { it.copy(antiFraudHtml = result.data.content, antiFraudLoading = false) }
                }
                is ApiResult.Error -> {
                    // Closes the sheet opened above, since there is no content to show.
                    updateState { it.copy(showAntiFraudSheet = false, antiFraudLoading = false) }
                    // A blank server message falls back to a fixed toast text.
                    sendEffect(GoldBarPayOrderEffect.ShowToast(result.message.ifBlank { "反诈协议获取失败" }))
                }
                else -> {
                    updateState { it.copy(showAntiFraudSheet = false, antiFraudLoading = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("反诈协议获取失败，请稍后重试"))
                }
            }
        }
    }

    /**
     * Suspends, so it must run in a coroutine; it does nothing when no agreement id is set.
     */
    private suspend fun refreshESignStatus() {
        if (!currentState.realtimeCheckout) {
            val agreementId = currentState.eSignAgreementId ?: return
            updateState { it.copy(eSignChecking = true) }
            when (val result = eSignRepository.hasCompleted(agreementId)) {
                is ApiResult.Success -> {
                    updateState { it.copy(eSignCompleted = result.data, eSignChecking = false) }
                }
                is ApiResult.Error -> {
                    updateState { it.copy(eSignCompleted = false, eSignChecking = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast(result.message.ifBlank { "签署状态校验失败，请稍后重试" }))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(eSignCompleted = false, eSignChecking = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("签署状态校验失败，请稍后重试"))
                }
                else -> updateState { it.copy(eSignCompleted = false, eSignChecking = false) }
            }
            // Keeps the non-realtime path from falling through into the realtime check.
            return
        }
        val agreementId = currentState.eSignAgreementId ?: return
        // Skips without touching state while a check or signing start is in progress, or before
        // real-name verification.
        if (currentState.eSignChecking || currentState.eSignStarting || !currentState.realNameVerified) return
        val revision = ++signingRevision
        updateState { it.copy(eSignChecking = true) }
        val result = eSignRepository.purchaseStatus(agreementId)
        // If the counter moved while waiting, say captured 3 but now 4, this response is dropped
        // and only the checking flag is cleared.
        if (revision != signingRevision) {
            updateState { it.copy(eSignChecking = false) }
            return
        }
        // A failed request leaves the status unknown.
        val status = (result as? ApiResult.Success)?.data
        // A null status sets eSignStatusMissing and leaves both completed and pending false.
        updateState {
            it.copy(
                eSignCompleted = status == PurchaseSigningStatus.COMPLETED,
                eSignChecking = false,
                signingPending = status == PurchaseSigningStatus.PENDING,
                agreementRetry = status == null
            )
        }
    }

    companion object {
        /**
         * Casts to Success, so the caller must pass only a successful result. realtimeCheckout
         * forces the sheet open; otherwise its current visibility is kept.
         */
        private fun applyAgreement(
            result: ApiResult<Agreement>,
            realtimeCheckout: Boolean,
            state: GoldBarPayOrderState
        ): GoldBarPayOrderState = (result as ApiResult.Success).data.let { agreement ->
            state.copy(
                showAgreementSheet = realtimeCheckout || state.showAgreementSheet,
                agreementHtml = agreement.content,
                agreementLoading = false
            )
        }

        /**
         * Hides the sheet and clears loading but keeps any fetched HTML.
         */
        private fun GoldBarPayOrderState.resetAgreementState(): GoldBarPayOrderState =
            copy(showAgreementSheet = false, agreementLoading = false)
    }

    /*
     * Drives the gold-bar pay-order screen's agreement, e-sign and guide steps on an MVI base. Private
     * handlers read currentState, change it through copy-based updateState and emit one-off effects
     * such as toasts and navigation. The agreement toggle picks one of four actions: open the
     * agreement, start e-signing, report a config error, or flip the agreed flag. Network work runs in
     * launch coroutines, with state flags marking requests in flight. Audit tips and the submit guide
     * both come from settingsRepository.getAgreement under fixed keys.
     */
    private fun toggleAgreement() {
        // The checks run in order and the first match wins. With realtimeCheckout true and an
        // e-sign id set, tapping always opens the agreement, even if it is already agreed.
        if (
            currentState.realtimeCheckout &&
            (currentState.agreementRetry || currentState.eSignAgreementId != null)
        ) {
            openAgreement()
            return
        }
        // Outside realtime checkout, an e-sign agreement can only be started while not yet agreed,
        // and tapping never unchecks it.
        if (currentState.eSignAgreementId != null) {
            if (!currentState.agreedAgreement) {
                startESignFlow()
            }
            return
        }
        if (currentState.agreementCode.isBlank()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast(currentState.agreementConfigError ?: "协议配置异常，请联系客服"))
            return
        }
        // Until the agreement HTML is loaded, a tap opens the agreement instead of toggling, so
        // the flag only flips once text exists.
        if (currentState.agreementHtml.isBlank()) {
            openAgreement()
            return
        }
        updateState { it.copy(agreedAgreement = !it.agreedAgreement) }
    }

    private fun startESignFlow() {
        // A second tap while a start request or status check is in flight is ignored.
        if (currentState.eSignStarting || currentState.eSignChecking) return
        if (!currentState.realNameVerified) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("请先完成实名认证后再继续买金"))
            sendEffect(GoldBarPayOrderEffect.NavigateIdentityVerification)
            return
        }
        val agreementId = currentState.eSignAgreementId ?: run {
            sendEffect(GoldBarPayOrderEffect.ShowToast("协议配置异常，请联系客服"))
            return
        }
        // The flag is set before launching, so repeat taps hit the guard above during the request.
        updateState { it.copy(eSignStarting = true) }
        launch {
            when (val response = eSignRepository.start(agreementId)) {
                is ApiResult.Success -> {
                    // signingPending mirrors realtimeCheckout, so it is only true in realtime
                    // checkout.
                    updateState { it.copy(signingPending = it.realtimeCheckout) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("请查看签署短信，完成后返回本页"))
                }
                is ApiResult.Error -> {
                    val msg = response.message.ifBlank { "发起签署失败，请稍后重试" }
                    sendEffect(GoldBarPayOrderEffect.ShowToast(msg))
                }
                is ApiResult.NetworkError -> {
                    sendEffect(GoldBarPayOrderEffect.ShowToast("发起签署失败，请稍后重试"))
                }
                else -> {}
            }
            // The flag is cleared after every outcome, including result types that fall into the
            // empty else branch.
            updateState { it.copy(eSignStarting = false) }
            // A status refresh runs whenever realtime checkout still has signing pending, which a
            // successful start sets.
            if (currentState.realtimeCheckout && currentState.signingPending) {
                refreshESignStatus()
            }
        }
    }

    private suspend fun loadAuditTips() {
        // Any non-success result is ignored, so buyGoldAuditTips keeps its previous value.
        when (val response = settingsRepository.getAgreement("buyGoldAuditTips")) {
            is ApiResult.Success -> {
                updateState { it.copy(buyGoldAuditTips = response.data.content) }
            }
            else -> {}
        }
    }

    private fun openSubmitGuide() {
        // Guide HTML that is already loaded is reused without refetching.
        if (currentState.submitGuideHtml.isNotBlank()) {
            updateState { it.copy(showSubmitGuideSheet = true) }
            return
        }
        // The guide opens in a loading state before the fetch completes.
        updateState { it.copy(showSubmitGuideSheet = true, submitGuideHtml = "", submitGuideLoading = true) }
        launch {
            val result = settingsRepository.getAgreement("gb_mall_submit_guide")
            when (result) {
                is ApiResult.Success -> {
                    val html = result.data.content
                    // Blank content is treated like a failure: the guide closes and a toast
                    // explains why.
                    if (html.isBlank()) {
                        updateState { it.copy(showSubmitGuideSheet = false, submitGuideLoading = false) }
                        sendEffect(GoldBarPayOrderEffect.ShowToast("暂无操作指引"))
                    } else {
                        updateState { it.copy(submitGuideHtml = html, submitGuideLoading = false) }
                    }
                }
                is ApiResult.Error -> {
                    updateState { it.copy(showSubmitGuideSheet = false, submitGuideLoading = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast(result.message.ifBlank { "指引加载失败，请稍后重试" }))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(showSubmitGuideSheet = false, submitGuideLoading = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("指引加载失败，请稍后重试"))
                }
                else -> {
                    updateState { it.copy(showSubmitGuideSheet = false, submitGuideLoading = false) }
                }
            }
        }
    }

    /*
     * Runs the gold bar pay-order screen on MVI state. It starts from either a checkout selection or
     * an order number in saved state, and tracks the chosen payment channel, real-name status and
     * purchase-agreement signing. It also builds the context that the integral-deduction controller
     * needs. Agreement actions go through state flags in a fixed priority order, so busy or pending
     * signing states block new actions.
     */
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
            updateState { it.copy(showAgreementSheet = true) }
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
            integralController.contextChanged()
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
        // Address and courier count only when deliveryType is 1; otherwise both are 0. The context
        // is enabled only when "yue" is selected on a checkout that is not fixed. For example,
        // selectedPayType "yue" with fixedCheckout false gives disabled false.
        return IntegralDeductionContext(
            scene = IntegralDeductionScene.GOLD_BAR,
            bizId = selection?.requestId ?: orderNo,
            addressId = state.address?.id.takeIf { state.deliveryType == 1 } ?: 0L,
            baseAmount = state.balancePayableBefore,
            payableBefore = state.balancePayableBefore,
            expressType = courier?.expressType.takeIf { state.deliveryType == 1 } ?: 0,
            freightFee = state.selectedFreight,
            metalType = detail.metalType,
            availableIntegralFallback = state.userIntegral,
            disabled = state.selectedPayType != "yue" || state.fixedCheckout,
        )
    }

    /*
     * Drives the payment page of a gold bar order: it uploads a transfer screenshot and decides
     * whether and how a submit may go ahead. Every action reads one `currentState` snapshot, changes
     * the screen through `updateState` and tells the user things through `sendEffect` toasts or
     * navigation. `submit` runs a fixed sequence of guards, each of which stops with a toast. Only
     * once all of them pass does it hand off to a checkout, lock-and-pay, or channel-specific path
     * such as Yike, transfer, balance or Alipay.
     */
    /**
     * Checkout request reused by `submit`. While it is set on a realtime order that is not a fixed
     * checkout, `submit` skips every other guard and goes straight to `lockAndPay` with it.
     */
    private fun pickVoucher() {
        // Ignores taps while an upload is running, so only one upload runs at a time.
        if (currentState.uploading) return
        if (currentState.voucherImages.isNotEmpty()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("最多上传 1 张转账截图"))
            return
        }
        launch {
            // A null pick ends the coroutine before `uploading` is set, so state stays untouched.
            val picked = imagePicker.pickImage() ?: return@launch
            updateState { it.copy(uploading = true) }
            // Every branch below clears `uploading`, otherwise the guard above would block all
            // later picks.
            when (val result = payRepository.uploadVoucher(picked.bytes, picked.fileName, picked.mimeType)) {
                is ApiResult.Success ->
                    updateState {
                        it.copy(
                            voucherImages = it.voucherImages + VoucherImage(result.data),
                            uploading = false,
                        )
                    }
                is ApiResult.Error -> {
                    updateState { it.copy(uploading = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("上传失败"))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(uploading = false) }
                    sendEffect(GoldBarPayOrderEffect.ShowToast("网络异常，上传失败"))
                }
                else -> updateState { it.copy(uploading = false) }
            }
        }
    }

    /**
     * agreeAndSubmit 为 true 时视为已同意买金协议。
     */
    private fun submit(agreeAndSubmit: Boolean) {
        // All checks below read this one snapshot, so state changes made during the call are not
        // seen by later guards.
        val s = currentState
        val detail = s.detail ?: return
        // Either the caller's flag or an earlier recorded consent counts as agreement.
        val agreeSubmit = agreeAndSubmit || s.agreedAgreement
        // 实时金订单已过期或正在提交时不再处理
        if (s.realtimeCheckout && (s.countdownExpired || s.submitting)) return
        // 实时金订单：沿用已提交的 checkout 请求，勿再 checkout
        if (s.realtimeCheckout && submittedCheckout != null && !s.fixedCheckout) {
            lockAndPay(requireNotNull(submittedCheckout))
            return
        }
        if (s.fixedCheckout) {
            payFixedCheckout(s)
            return
        }
        if (s.deliveryMinimumWeights == null) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("履约克重配置未就绪，请重试"))
            return
        }
        if (s.paymentPolicyLoading) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("支付方式加载中，请稍候"))
            return
        }
        // Kotlin groups this as `(!realtime && loading) || !ready`, so an unready preview blocks
        // realtime orders too.
        if (!s.realtimeCheckout && s.pricePreviewLoading || !s.pricePreviewReady) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("价格计价中，请稍后"))
            return
        }
        if (s.selectedPayType == "yue" && s.goldBarIntegralValidation.isNotBlank()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast(s.goldBarIntegralValidation))
            return
        }
        if (
            s.countdownExpired ||
            isGoldBarPaymentExpired(detail.expired, detail.expireMs, currentTimeMillis())
        ) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("订单已过期"))
            return
        }
        // For delivery types 1 or 2 under a weight restriction, the order is switched to type 3,
        // the preview is marked unready, and a new price is requested. The user must then press
        // submit again, and the price guard holds them until the preview returns.
        if (s.restrictedDeliveryMinimumWeight > 0.0 && s.deliveryType in 1..2) {
            updateState { it.copy(deliveryType = 3, pricePreviewReady = false) }
            // The message comes from the snapshot taken before the switch.
            sendEffect(GoldBarPayOrderEffect.ShowToast(s.restrictedDeliveryMessage))
            refreshPricePreview()
            return
        }
        if (!s.realNameVerified) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("请先完成实名认证后再继续买金"))
            sendEffect(GoldBarPayOrderEffect.NavigateIdentityVerification)
            return
        }
        if (s.agreementRetry) {
            sendEffect(
                GoldBarPayOrderEffect.ShowToast(
                    s.agreementConfigError ?: "请点击买金协议旁的「重新查询」",
                ),
            )
            return
        }
        if (s.agreementConfigError != null) {
            sendEffect(GoldBarPayOrderEffect.ShowToast(s.agreementConfigError))
            return
        }
        // An e-sign check or start in progress blocks submission, so an agreement in an unknown
        // state is never treated as signed.
        if (s.eSignChecking || s.eSignStarting) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("买金协议状态确认中，请稍后"))
            return
        }
        if (s.eSignAgreementId != null && !s.agreedAgreement) {
            sendEffect(
                GoldBarPayOrderEffect.ShowToast(
                    if (s.signingPending) {
                        "请查看原签署短信，完成后返回本页"
                    } else {
                        "请点击下方《${s.agreementTitle}》完成签署"
                    },
                ),
            )
            return
        }
        // With no e-sign agreement, the HTML agreement text must be loaded instead.
        if (s.eSignAgreementId == null && s.agreementHtml.isBlank()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("买金协议尚未就绪"))
            return
        }
        if (!agreeSubmit) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("请先阅读并同意《${s.agreementTitle}》"))
            return
        }
        if (s.payChannels.isEmpty()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("未配置可用支付方式"))
            return
        }
        if (s.payChannels.none { it.key == s.selectedPayType }) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("请选择支付方式"))
            return
        }
        // A second check for `submitting`, here for non-realtime orders, since the early return
        // only covered realtime ones.
        if (s.submitting) return
        // Consent is saved before the realtime address check, so it survives if that check fails.
        updateState { it.copy(agreedAgreement = agreeSubmit) }
        if (s.realtimeCheckout) {
            // Returns a pair: `first` tells whether it passes, and `second` holds the toast text.
            val step2 = validateGoldBarStep2(
                s.deliveryType,
                s.address != null,
                s.receiverName,
                s.receiverPhone,
                s.pickupReservationDate,
            )
            if (!step2.first) {
                sendEffect(GoldBarPayOrderEffect.ShowToast(step2.second))
                return
            }
            lockAndPay(s.appCheckoutRequest())
            return
        }
        // A key that maps to a Yike payment method wins before the literal `transfer`, `yue` and
        // `alipay` keys are compared.
        val yikePay = s.selectedPayType.toYikePaymentMethodOrNull()
        if (yikePay != null) {
            submitYike(s, yikePay)
            return
        }
        if (s.selectedPayType == "transfer") {
            submitTransfer(s, detail)
            return
        }
        if (s.selectedPayType == "yue") {
            submitBalanceStart(s)
            return
        }
        if (s.selectedPayType == "alipay") {
            submitAlipay(s)
            return
        }
        sendEffect(GoldBarPayOrderEffect.ShowToast("暂不支持该支付方式"))
    }

    private fun submitTransfer(s: GoldBarPayOrderState, detail: GoldBarOrderDetail) {
        // A transfer needs the current receiving account, a transfer order number and one uploaded
        // screenshot, checked in that order.
        val account = s.currentAccount ?: run {
            sendEffect(GoldBarPayOrderEffect.ShowToast("当前收款信息不存在，请刷新重试"))
            return
        }
        if (s.transferOrderNo.isBlank()) {
            sendEffect(
                GoldBarPayOrderEffect.ShowToast(
                    if (s.transferIsBank) "请填写银行转账订单号" else "请填写支付宝转账订单号",
                ),
            )
            return
        }
        if (s.voucherImages.isEmpty()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast("请上传转账截图"))
            return
        }
        // `submitting` is set before launching, so a repeat tap is rejected by the guards in
        // `submit`.
        updateState { it.copy(submitting = true) }
        launch {
            submitTransferRequest(s, account, detail)
        }
    }

    /*
     * Runs checkout for a gold-bar order through three payment routes: account balance with a
     * password, Alipay through a direct pay code, and an external cashier order created with the Yike
     * payment repository. Each submit path sets submitting in state before launching its request
     * coroutine, which blocks repeat submits. The Yike route has two phases: startYikePayment stores
     * the created order in pendingYikeOrder and asks the screen to open the cashier. A failed cashier
     * launch then comes back through handleYikeCashierLaunch, which confirms the stored order. A Yike
     * success ends with a toast and a SubmitSuccess effect built from current state.
     */
    /**
     * Balance payment first picks a dialog: an insufficient balance opens the insufficient-balance
     * dialog and never shows the password prompt.
     */
    private fun submitBalanceStart(s: GoldBarPayOrderState) {
        if (s.balanceInsufficient) {
            updateState { it.copy(showBalanceInsufficientDialog = true) }
            return
        }
        updateState { it.copy(showPayPasswordSheet = true) }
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
        if (s.fixedCheckout && (s.countdownExpired || isGoldBarPaymentExpired(false, detail.expireMs, currentTimeMillis()))) return
        if (!s.fixedCheckout && s.goldBarIntegralValidation.isNotBlank()) {
            sendEffect(GoldBarPayOrderEffect.ShowToast(s.goldBarIntegralValidation))
            return
        }
        updateState {
            it.copy(
                submitting = true
            )
        }
        launch {
            // The snapshot s was taken before the update above, so inside the request it still
            // shows submitting as false.
            submitBalanceOrderRequest(s, password)
        }
    }

    internal suspend fun refreshUserBalanceAndIntegral() {
        when (val profile = userRepository.getProfile()) {
            is ApiResult.Success -> updateState {
                it.copy(userIntegral = profile.data.integral)
            }

            else -> Unit
        }
        // 同时刷新余额
        when (val balance = walletRepository.getBalance()) {
            is ApiResult.Success -> updateState { it.copy(userBalance = balance.data.cashBalance.fen / 100.0) }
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
            submitAlipayPayment(s)
        }
    }

    private fun submitYike(s: GoldBarPayOrderState, method: YikePaymentMethod) {
        updateState { it.copy(submitting = true) }
        launch {
            submitYikeFlow(s, method)
        }
    }

    internal suspend fun startYikePayment(
        businessOrderNo: String,
        method: YikePaymentMethod,
        policySceneKey: PaymentSceneKey
    ) {
        when (val created = yikePaymentRepository.createBusinessOrder(
            sceneKey = PaymentSceneKey.GOLD_BAR_MALL,
            businessOrderNo = businessOrderNo,
            paymentMethod = method,
            policySceneKey = policySceneKey
        )) {
            is ApiResult.Success -> {
                // The order was already fulfilled when it was created, so the cashier is skipped
                // and the payment completes at once.
                if (created.data.isFulfillmentSucceeded) {
                    completeYikePayment(businessOrderNo, method)
                } else {
                    // The order is stored before the launch effect is sent, so that
                    // confirmYikePayment can find it when the screen reports back.
                    updateState {
                        it.copy(
                            pendingYikeOrder = created.data,
                            awaitingYikeCashierReturn = true,
                            submitting = false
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
                awaitingYikeCashierReturn = false,
                submitting = false
            )
        }
        confirmYikePayment(launchFailed = true)
    }

    internal fun confirmYikePayment(launchFailed: Boolean) {
        val order = currentState.pendingYikeOrder
        // Without a stored order there is nothing to confirm, so the flow resets through
        // yikeFailed.
        if (order == null) {
            yikeFailed("支付订单信息缺失，请稍后查询金条订单")
            return
        }
        launch {
            confirmYikePaymentUntilSettled(launchFailed, order)
        }
    }

    /**
     * This shared failure exit clears all three progress flags, so the user can submit again, and
     * then shows the message.
     */
    internal fun yikeFailed(message: String) {
        updateState {
            it.copy(
                awaitingYikeCashierReturn = false,
                submitting = false
            )
        }
        sendEffect(GoldBarPayOrderEffect.ShowToast(message))
    }

    internal fun completeYikePayment(
        businessOrderNo: String,
        method: YikePaymentMethod
    ) {
        // The success payload is built before pendingYikeOrder and the flags are cleared, so it
        // reads the state as it was before the reset.
        val success = buildGoldBarPaymentSuccess(
            state = currentState,
            orderNo = businessOrderNo,
            payType = method.toSelectionKey()
        )
        updateState {
            it.copy(
                pendingYikeOrder = null,
                awaitingYikeCashierReturn = false,
                submitting = false
            )
        }
        // The toast is sent before SubmitSuccess, so it is queued ahead of the success effect.
        sendEffect(GoldBarPayOrderEffect.ShowToast("支付成功"))
        sendEffect(GoldBarPayOrderEffect.SubmitSuccess(success))
    }
}
