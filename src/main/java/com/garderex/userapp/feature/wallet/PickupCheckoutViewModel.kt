/*
 * Pure state transitions and fee calculations for pickup checkout. Each after… function copies the
 * state, clears its loading flags and sets either the loaded items or an error message. Paged
 * loads either merge into or replace the list. The payable amount is the processing fee (per-gram
 * price times a weight parsed to milligrams) plus freight, with a one-fen floor.
 */
/*
 * Drives the pickup screens: a paged list of reservations and pickup orders, a checkout page for
 * one reservation, and the payment flow that follows. UI events enter through handleEvent, which
 * updates the immutable PickupCheckoutState through updateState and emits one-off
 * PickupCheckoutEffect values for messages and payment launches. Opening a checkout first loads
 * the reservation, the addresses and the balance. It then starts three loads side by side:
 * checkout dependencies, payment policy and shipping options. Every asynchronous load captures a
 * revision or generation counter and drops its reply if the counter has moved, so leaving a page
 * or reloading makes older replies harmless. Submission runs a fixed chain of checks, may ask for
 * fee confirmation or a pay password, then creates the order and hands it to balance completion,
 * Alipay or the Yike cashier.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.domain.model.MaterialReservation
import com.garderex.userapp.domain.model.WithdrawOrder
import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.api.CheckoutShippingApi
import com.garderex.userapp.data.remote.api.CheckoutShippingOption
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.dto.toIntegralDeductionConfig
import com.garderex.userapp.domain.model.IntegralDeductionScene
import com.garderex.userapp.domain.model.MallPaymentQueryChannel
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.PickupOrderRequest
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.expandAvailableYikeChannels
import com.garderex.userapp.domain.model.resolve
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull
import com.garderex.userapp.domain.repository.IntegralDeductionRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.WithdrawRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.feature.order.IntegralDeductionContext
import com.garderex.userapp.feature.order.IntegralDeductionController
import com.garderex.userapp.feature.order.IntegralDeductionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * Returns to the list page and clears the selected reservation, integral state and submitting flag.
 * The reservations paging is reset, so the reservations count as not yet loaded.
 */
fun PickupCheckoutState.afterPaymentCompleted(): PickupCheckoutState =
    copy(
        page = PickupPage.LIST,
        reservationsPage = 0,
        reservationsHasMore = true,
        selectedReservation = null,
        integral = IntegralDeductionState(),
        submitting = false,
    )

/**
 * Handles the unpaged reservation call: the whole list replaces the old one, and paging is pinned
 * to page 1 with no more pages. On failure the existing list is kept.
 */
fun PickupCheckoutState.afterReservationsLoaded(
    result: ApiResult<List<MaterialReservation>>,
): PickupCheckoutState =
    when (result) {
        is ApiResult.Success ->
            copy(
                loading = false,
                refreshing = false,
                reservationsPage = 1,
                reservationsHasMore = false,
                reservationsLoadingMore = false,
                reservationsLoadMoreError = null,
                reservations = result.data,
                reservationsError = null,
            )
        else ->
            copy(
                loading = false,
                refreshing = false,
                reservationsLoadingMore = false,
                reservationsError = result.message("预约列表加载失败"),
            )
    }

/**
 * With append, the new page follows the current items and later duplicates by id are dropped;
 * otherwise the page replaces the list. An append failure goes only to loadMoreError, so the
 * loaded items stay shown.
 */
fun PickupCheckoutState.afterReservationPageLoaded(
    result: ApiResult<PageResult<MaterialReservation>>,
    append: Boolean,
): PickupCheckoutState =
    when (result) {
        is ApiResult.Success ->
            copy(
                loading = false,
                refreshing = false,
                reservationsPage = result.data.page,
                reservationsHasMore = result.data.hasMore,
                reservationsLoadingMore = false,
                reservationsLoadMoreError = null,
                reservations =
                    if (append) (reservations + result.data.items).distinctBy { it.id }
                    else result.data.items,
                reservationsError = null,
            )
        else -> {
            val message = result.message("预约列表加载失败")
            copy(
                loading = false,
                refreshing = false,
                reservationsLoadingMore = false,
                reservationsLoadMoreError = if (append) message else null,
                // 仅在首屏且列表为空时展示整页错误。
                reservationsError = if (!append && reservations.isEmpty()) message else null,
            )
        }
    }

/**
 * Same rules as afterReservationPageLoaded, applied to the order list and its own page, hasMore
 * and error fields.
 */
fun PickupCheckoutState.afterOrderPageLoaded(
    result: ApiResult<PageResult<WithdrawOrder>>,
    append: Boolean,
): PickupCheckoutState =
    when (result) {
        is ApiResult.Success ->
            copy(
                loading = false,
                refreshing = false,
                ordersPage = result.data.page,
                ordersHasMore = result.data.hasMore,
                ordersLoadingMore = false,
                ordersLoadMoreError = null,
                orders =
                    if (append) (orders + result.data.items).distinctBy { it.id }
                    else result.data.items,
                ordersError = null,
            )
        else -> {
            val fallback = "提货订单加载失败"
            val message = result.message(fallback)
            copy(
                loading = false,
                refreshing = false,
                ordersLoadingMore = false,
                ordersLoadMoreError = if (append) message else null,
                // 仅在首屏且列表为空时展示整页错误。
                ordersError = if (!append && orders.isEmpty()) message else null,
            )
        }
    }

/**
 * Only these two exact strings open checkout; anything else returns false.
 */
fun canOpenPickupCheckout(pickupAction: String): Boolean =
    pickupAction == "CREATE_ORDER" || pickupAction == "CONTINUE_PAYMENT"

/**
 * Example: 250 fen per gram with "1.5" gives 1500 mg, and 250 * 1500 / 1000 = 375 fen. Integer
 * division drops any fraction of a fen.
 */
fun calculatePickupProcessingFee(
    feePerGram: Money,
    reservedWeight: String,
): Money {
    // Parsed before the fee check, so an invalid weight throws even when the fee is zero.
    val weightMg = parsePickupWeightMilligrams(reservedWeight)
    if (feePerGram.fen <= 0L) return Money.ofFen(0L)
    // weightMg is at least 1, so the division cannot fail, and it rejects fees whose product with
    // the weight would overflow Long.
    require(feePerGram.fen <= Long.MAX_VALUE / weightMg) { "提货手续费金额过大" }
    // 克重以毫克计，折回每克单价。
    return Money.ofFen(feePerGram.fen * weightMg / 1000L)
}

/**
 * Returns a message that blocks payment, or null. Only deliveryType 1 is checked: loading or a
 * query error blocks payment, and loaded options must include the chosen expressCompany.
 */
val PickupCheckoutState.shippingBlockReason: String?
    get() =
        when {
            deliveryType != 1 -> null
            shippingLoading -> "正在查询运费"
            shippingError != null -> shippingError
            shippingOptions == null -> null
            shippingOptions.none { it.expressType == expressCompany } -> "暂无可用快递方式"
            else -> null
        }

private fun PickupCheckoutState.pickupFreightFor(
    deliveryType: Int,
    expressCompany: Int,
    isSvip: Boolean = this.isSvip,
): Money =
    when {
        deliveryType != 1 -> Money.ofFen(0L)
        shippingOptions == null -> calculatePickupFreight(deliveryType, expressCompany, isSvip)
        else -> Money.ofYuan(shippingOptions.firstOrNull { it.expressType == expressCompany }?.shippingFee ?: "0")
    }

fun calculatePickupFreight(
    deliveryType: Int,
    expressCompany: Int,
    isSvip: Boolean,
): Money =
    when (deliveryType) {
        1 -> {
            // Company 2 costs 1500 fen, 3 costs 2400 and any other 0. With SVIP, (1500 + 1) / 2 =
            // 750 and (2400 + 1) / 2 = 1200.
            val baseFen = when (expressCompany) {
                2 -> 1500L
                3 -> 2400L
                else -> 0L
            }
            // SVIP 运费半价，按分向上取整。
            Money.ofFen(if (isSvip) (baseFen + 1L) / 2L else baseFen)
        }
        else -> Money.ofFen(0L)
    }

/**
 * Even when both fees are zero, this yields 1 fen.
 */
fun PickupCheckoutState.payableBeforeIntegral(): Money =
    // 应付金额最低 1 分。
    Money.ofFen((processingFee.fen + freightFee.fen).coerceAtLeast(1L))

/**
 * The confirmed integral preview's payableAfter wins only when at least one item is selected and
 * the value is not blank.
 */
fun PickupCheckoutState.finalPayable(): String =
    integral
        .takeIf { it.selectedCount > 0 }
        ?.confirmedPreview
        ?.payableAfter
        ?.ifBlank { null }
        ?: payableBeforeIntegral().formatYuan()

/**
 * A string that fails to parse makes this return false instead of throwing.
 */
fun hasSufficientPickupBalance(
    balanceYuan: String,
    payableYuan: String,
): Boolean =
    runCatching { Money.ofYuan(balanceYuan).fen >= Money.ofYuan(payableYuan).fen }.getOrDefault(false)

/**
 * For any deliveryType other than 1, both this and pickupIntegralAddressId send 0.
 */
fun pickupIntegralExpressType(
    deliveryType: Int,
    expressCompany: Int,
): Int = expressCompany.takeIf { deliveryType == 1 } ?: 0

fun pickupIntegralAddressId(
    deliveryType: Int,
    selectedAddressId: Long?,
): Long = selectedAddressId?.takeIf { deliveryType == 1 } ?: 0L

// 将克重字符串解析为毫克，小数部分最多保留三位。
private fun parsePickupWeightMilligrams(raw: String): Long {
    val value = raw.trim()
    require(value.isNotEmpty() && !value.startsWith('-')) { "预约克重无效" }
    // One leading plus is removed, and at most two digit-only parts may remain, so "1.2.3" and
    // "1e3" are rejected.
    val parts = value.removePrefix("+").split('.')
    require(parts.size <= 2 &&
        parts[0].all(Char::isDigit) &&
        parts.getOrElse(1) { "" }.all(Char::isDigit)) { "预约克重无效" }
    val integerPart = parts[0].ifEmpty { "0" }.toLong()
    // Example: "12.3456" gives 12 and "345", which makes 12345 mg; ".5" makes 500 mg.
    val fractionalPart = parts.getOrElse(1) { "" }.take(3).padEnd(3, '0').toLongOrNull() ?: 0L
    require(integerPart <= (Long.MAX_VALUE - fractionalPart) / 1000L) { "预约克重过大" }
    // A weight that rounds down to zero milligrams, such as "0.0004", is rejected.
    return (integerPart * 1000L + fractionalPart).takeIf { it > 0L } ?: throw IllegalArgumentException("预约克重无效")
}

private fun Int.toMetalConfigKey(): String =
    when (this) {
        2 -> "pt"
        3 -> "ag"
        1 -> "au"
        else -> ""
    }

/**
 * Each load is backed by one of the constructor's repositories. lifecycleState defaults to the
 * app-wide lifecycle flow, and any other flow can be passed in its place. checkoutShippingApi is
 * optional: when it is null, loadShippingOptions returns at once and shippingOptions stays null,
 * which makes SelectExpress fall back to accepting express types 2 through 4.
 */
class PickupCheckoutViewModel(
    private val withdrawRepository: WithdrawRepository,
    private val userRepository: UserRepository,
    private val walletRepository: WalletRepository,
    private val orderRepository: OrderRepository,
    private val paymentSceneRepository: PaymentSceneRepository,
    private val yikePaymentRepository: YikePaymentRepository,
    internal val miniProgramConfigApi: MiniProgramConfigApi,
    private val integralDeductionRepository: IntegralDeductionRepository,
    private val settingsRepository: SettingsRepository,
    private val lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val checkoutShippingApi: CheckoutShippingApi? = null,
) : MviViewModel<PickupCheckoutState, PickupCheckoutEvent, PickupCheckoutEffect>(
    initialState = PickupCheckoutState(),
    dispatchers = dispatchers,
) {
    // Revision and generation counters let stale responses be dropped after the user moves on.
    private var reservationsRevision = 0L
    /**
     * Like reservationsRevision, this is bumped on each reset load of the orders tab and when a
     * checkout opens. A page reply is applied only if the value still equals the one captured when
     * its request started, so a late page-1 reply never overwrites a newer reset.
     */
    private var ordersRevision = 0L
    /**
     * Bumped when the pickup-info sheet opens or closes. openPickupInfo applies its config reply
     * only while this still matches, so closing the sheet discards a pending fetch.
     */
    internal var pickupInfoGeneration = 0L
    /**
     * Identifies the current checkout session and is bumped by openCheckout, BackToList and
     * loadCheckoutDependencies. Dependency, policy, agreement and eligibility loads capture it and
     * drop their results once it has moved. Because loadCheckoutDependencies bumps it while
     * loadPaymentPolicy only reads it, the dependencies load must start first or the policy reply
     * is discarded as stale.
     */
    private var checkoutGeneration = 0L
    /**
     * Handle to the shipping-options request. openCheckout cancels it and sets it to null.
     * SelectDelivery only starts a fetch while it is null, so after the first fetch of a checkout,
     * switching back to delivery type 1 keeps the options already in state.
     */
    private var shippingJob: Job? = null
    /**
     * Set on the first Background emission and not cleared here. It keeps the initial Foreground
     * value of the lifecycle flow from triggering a reload.
     */
    private var hasEnteredBackground = false
    // Set when the Yike cashier opened; the next return to the foreground queries the payment.
    private var awaitingYikeReturn = false
    /**
     * The integral deduction state lives inside PickupCheckoutState. The controller reads it and
     * writes it back through these lambdas, and it builds its context from integralContext()
     * whenever it invokes contextFactory, so it sees the delivery, address and fee fields as they
     * are at that moment.
     */
    private val integralController = IntegralDeductionController(
        repository = integralDeductionRepository,
        scope = viewModelScope,
        currentState = { currentState.integral },
        currentContext = { integralContext() },
        updateState = { updateState { state -> state.copy(integral = it) } },
    )

    init {
        // Dispatches Load at construction, which handleEvent turns into a reset load of the
        // selected tab.
        sendEvent(PickupCheckoutEvent.Load)
        launch {
            lifecycleState.collect { state ->
                when (state) {
                    AppLifecycleState.FOREGROUND -> {
                        if (awaitingYikeReturn) {
                            awaitingYikeReturn = false
                            confirmYikePayment(launchFailed = false)
                        }
                        // Reloads only after a real return from the background and only on the
                        // list page, so a checkout in progress is not reset by app switching. With
                        // refreshing=false and rows already shown, loading stays false, so the
                        // existing rows remain visible.
                        if (hasEnteredBackground && currentState.page == PickupPage.LIST) {
                            loadCurrentList(reset = true, refreshing = false)
                        }
                    }

                    AppLifecycleState.BACKGROUND -> hasEnteredBackground = true
                    AppLifecycleState.UNKNOWN -> Unit
                }
            }
        }
    }

    override fun handleEvent(event: PickupCheckoutEvent) {
        when (event) {
            is PickupCheckoutEvent.OpenPickupInfo -> openPickupInfo(event.orderId)
            PickupCheckoutEvent.ClosePickupInfo -> {
                // Moving the generation makes any config fetch started by openPickupInfo return
                // without touching state.
                pickupInfoGeneration += 1L
                updateState {
                    it.copy(
                        pickupInfoOrderId = null,
                        pickupInfoLoading = false,
                        pickupInfoError = null,
                    )
                }
            }

            PickupCheckoutEvent.Load -> loadCurrentList(reset = true)
            PickupCheckoutEvent.Refresh -> loadCurrentList(reset = true, refreshing = true)
            // Page-append loads. loadReservations and loadOrders ignore these while any load runs
            // or when the last page reported no more rows.
            PickupCheckoutEvent.LoadMoreReservations -> loadReservations(reset = false)
            PickupCheckoutEvent.LoadMoreOrders -> loadOrders(reset = false)
            is PickupCheckoutEvent.SelectListTab -> if (event.tab != currentState.selectedListTab) {
                // refreshing is cleared first so the new tab does not inherit the pull indicator.
                // A reply still in flight for the old tab is dropped by the tab check in its
                // loader.
                updateState {
                    it.copy(selectedListTab = event.tab, refreshing = false)
                }
                loadCurrentList(reset = true)
            }

            is PickupCheckoutEvent.OpenCheckout -> openCheckout(event.reservationId)
            PickupCheckoutEvent.BackToList -> {
                // Bumping the generation discards pending dependency, policy and agreement replies
                // for the checkout being left. The shipping job is cancelled and the integral
                // state cleared so they stop updating checkout fields.
                checkoutGeneration += 1L
                shippingJob?.cancel()
                integralController.clear()
                updateState {
                    it.copy(
                        page = PickupPage.LIST,
                        selectedReservation = null,
                        showAgreement = false,
                    )
                }
            }

            is PickupCheckoutEvent.SelectDelivery -> if (event.type in 1..2 && event.type != currentState.deliveryType) {
                // Only types 1 and 2 are accepted, and re-selecting the current type does nothing.
                // Freight is recomputed for the new type with the current express company.
                updateState {
                    it.copy(
                        deliveryType = event.type,
                        freightFee = it.pickupFreightFor(event.type, it.expressCompany),
                    )
                }
                // Type 1 needs shipping options. They are fetched only if no shipping job has been
                // started for this checkout.
                if (event.type == 1 && shippingJob == null) loadShippingOptions()
                // Every change to delivery, address, express or freight notifies the integral
                // controller, because integralContext reads these fields.
                integralController.contextChanged()
            }

            is PickupCheckoutEvent.SelectAddress -> if (event.addressId != currentState.selectedAddressId) {
                updateState { it.copy(selectedAddressId = event.addressId) }
                integralController.contextChanged()
            }

            is PickupCheckoutEvent.SelectExpress -> if (event.type != currentState.expressCompany) {
                val options = currentState.shippingOptions
                // With options in state, the chosen type must appear among them, so an empty list
                // (shipping API present, options not yet loaded) rejects every type. With no
                // shipping API the options are null and the fixed range 2..4 applies: for example
                // 3 is accepted and 5 is ignored.
                val selected = if (options != null) {
                    options.any { it.expressType == event.type }
                } else {
                    event.type in 2..4
                }
                if (selected) {
                    updateState { state ->
                        state.copy(
                            expressCompany = event.type,
                            freightFee = state.pickupFreightFor(state.deliveryType, event.type),
                        )
                    }
                    integralController.contextChanged()
                }
            }

            is PickupCheckoutEvent.ReceiverNameChanged -> updateState { it.copy(receiverName = event.value) }

            is PickupCheckoutEvent.ReceiverPhoneChanged -> updateState {
                // Keeps digits only, at most 11 of them. For example "138 0013-80001" has 12
                // digits and becomes "13800138000".
                it.copy(receiverPhone = event.value.filter { char -> char.isDigit() }.take(11))
            }

            PickupCheckoutEvent.ToggleAgreement -> toggleAgreement()
            PickupCheckoutEvent.OpenAgreement -> openAgreement()
            PickupCheckoutEvent.CloseAgreement -> updateState { it.copy(showAgreement = false) }
            // Confirming from the modal both accepts and closes it. In this code the modal is
            // opened only once non-blank content is in state.
            PickupCheckoutEvent.ConfirmAgreement -> updateState {
                it.copy(agreementAccepted = true, showAgreement = false)
            }
            is PickupCheckoutEvent.SelectPayment -> {
                val methods = currentState.paymentMethods
                // A method is accepted only if it is in the resolved list, so unknown or outdated
                // codes from the UI are ignored.
                if (methods.any { it.code == event.method }) updateState {
                    it.copy(selectedPaymentMethod = event.method)
                }
            }
            is PickupCheckoutEvent.Integral -> integralController.handle(event.action)
            // The order matters: loadCheckoutDependencies bumps the generation, and
            // loadPaymentPolicy then captures the new value.
            PickupCheckoutEvent.RetryCheckoutDependencies -> {
                loadCheckoutDependencies()
                loadPaymentPolicy()
            }

            PickupCheckoutEvent.RetryShippingOptions -> loadShippingOptions()
            PickupCheckoutEvent.Submit -> requestSubmit()
            // The confirmed flag lets requestSubmit pass its legacy-fee branch on this second
            // call, and createOrder then sends the reservation's feeDetails.
            PickupCheckoutEvent.ConfirmLegacyFee -> {
                updateState { it.copy(showFeeConfirmation = false, legacyFeeConfirmed = true) }
                requestSubmit()
            }

            PickupCheckoutEvent.DismissFeeConfirmation -> updateState { it.copy(showFeeConfirmation = false) }
            is PickupCheckoutEvent.PayPasswordSubmitted -> onPayPasswordVerified()
            // Closing the password sheet leaves submitting untouched; no order has been started at
            // this point.
            PickupCheckoutEvent.DismissPayPassword -> updateState {
                it.copy(showPayPassword = false, payPasswordVerifying = false)
            }
            is PickupCheckoutEvent.AlipayFinished -> handleAlipayResult(
                orderNo = event.orderNo,
                result = event.result,
            )

            is PickupCheckoutEvent.YikeCashierLaunchResult -> handleYikeCashierLaunch(event.opened)
            is PickupCheckoutEvent.CancelReservation -> cancelReservation(event.reservationId)
            is PickupCheckoutEvent.CancelOrder -> cancelOrder(event.orderNo)
        }
    }

    /**
     * Routes the load by the selected tab. Callers that change the tab must update state before
     * calling this, as completePayment and openCheckout do.
     */
    private fun loadCurrentList(reset: Boolean, refreshing: Boolean = false) {
        when (currentState.selectedListTab) {
            PickupListTab.RESERVATIONS -> loadReservations(reset, refreshing)
            PickupListTab.ORDERS -> loadOrders(reset, refreshing)
        }
    }

    /**
     * Loads one reservations page. A reset asks for page 1 and bumps the revision; an append asks
     * for the stored page plus one (page 2 gives 3). An append is refused while any load runs or
     * hasMore is false, so two scroll events cannot fetch the same page twice.
     */
    private fun loadReservations(reset: Boolean = true, refreshing: Boolean = false) {
        val current = currentState
        if (!reset && (
                current.loading ||
                    current.refreshing ||
                    current.reservationsLoadingMore ||
                    !current.reservationsHasMore
                )
        ) {
            return
        }
        val nextPage = if (reset) 1 else current.reservationsPage + 1
        if (reset) reservationsRevision += 1L
        val revision = reservationsRevision
        updateState {
            if (reset) {
                // Full-screen loading shows only when the list is empty and this is not a pull
                // refresh; otherwise the existing rows stay visible during a reset.
                it.copy(
                    loading = it.reservations.isEmpty() && !refreshing,
                    refreshing = refreshing,
                    reservationsLoadingMore = false,
                    reservationsLoadMoreError = null,
                    reservationsError = null,
                )
            } else {
                it.copy(
                    reservationsLoadingMore = true,
                    reservationsLoadMoreError = null,
                )
            }
        }
        launch {
            val result = withdrawRepository.getReservationsPage(nextPage, RESERVATION_PAGE_SIZE)
            // Two guards drop the reply: a newer reset has moved the revision, or the user has
            // left the list page or switched tabs.
            if (revision != reservationsRevision) return@launch
            if (currentState.page != PickupPage.LIST || currentState.selectedListTab != PickupListTab.RESERVATIONS) return@launch
            updateState { it.afterReservationPageLoaded(result, append = !reset) }
            // A toast is sent only when rows are already shown or the user pulled to refresh. A
            // failed first load on an empty list sends none here.
            if (result !is ApiResult.Success && (currentState.reservations.isNotEmpty() || refreshing)) {
                sendEffect(PickupCheckoutEffect.Message(result.message("预约列表加载失败")))
            }
        }
    }

    /**
     * Same flow as loadReservations, applied to pickup orders, with its own revision, flags and
     * page size.
     */
    private fun loadOrders(reset: Boolean = true, refreshing: Boolean = false) {
        val current = currentState
        if (!reset && (current.loading || current.refreshing || current.ordersLoadingMore || !current.ordersHasMore)) {
            return
        }
        val nextPage = if (reset) 1 else current.ordersPage + 1
        if (reset) ordersRevision += 1L
        val revision = ordersRevision
        updateState {
            if (reset) {
                it.copy(
                    loading = it.orders.isEmpty() && !refreshing,
                    refreshing = refreshing,
                    ordersLoadingMore = false,
                    ordersLoadMoreError = null,
                    ordersError = null,
                )
            } else {
                it.copy(ordersLoadingMore = true, ordersLoadMoreError = null)
            }
        }
        launch {
            val result = withdrawRepository.getOrdersPage(nextPage, ORDER_PAGE_SIZE)
            if (revision != ordersRevision) return@launch
            if (currentState.page != PickupPage.LIST || currentState.selectedListTab != PickupListTab.ORDERS) return@launch
            updateState { it.afterOrderPageLoaded(result, append = !reset) }
            if (result !is ApiResult.Success && (currentState.orders.isNotEmpty() || refreshing)) {
                sendEffect(PickupCheckoutEffect.Message(result.message("提货订单加载失败")))
            }
        }
    }

    /**
     * Refused while a list or checkout load is running. Bumping both list revisions drops any list
     * replies in flight, because the page is about to change.
     */
    private fun openCheckout(reservationId: Long) {
        if (currentState.loading) return
        reservationsRevision += 1L
        ordersRevision += 1L
        // The previous checkout's shipping fetch is cancelled and forgotten, so SelectDelivery and
        // loadShippingOptions can start a new one.
        shippingJob?.cancel()
        shippingJob = null
        checkoutGeneration += 1L
        val generation = checkoutGeneration
        launch {
            updateState {
                it.copy(
                    loading = true,
                    refreshing = false,
                    reservationsLoadingMore = false,
                    paymentPolicyError = null,
                )
            }
            val detail = withdrawRepository.getReservationDetail(reservationId)
            // If the user went back or opened another checkout while this awaited, the generation
            // has moved and the reply is dropped.
            if (generation != checkoutGeneration) return@launch
            val reservation = (detail as? ApiResult.Success)?.data
            if (reservation == null) {
                updateState { it.copy(loading = false) }
                sendEffect(PickupCheckoutEffect.Message(detail.message("预约详情加载失败")))
                return@launch
            }
            // A reservation that already has an order sends the user to the orders tab instead of
            // checkout. The tab is set before loadCurrentList reads it.
            if (reservation.pickupAction == "VIEW_ORDER") {
                updateState {
                    it.copy(page = PickupPage.LIST, selectedListTab = PickupListTab.ORDERS, loading = false)
                }
                loadCurrentList(reset = true)
                return@launch
            }
            if (!canOpenPickupCheckout(reservation.pickupAction)) {
                updateState { it.copy(loading = false) }
                // The server's blocked reason is shown when it is non-blank; otherwise a generic
                // prompt to refresh is shown.
                sendEffect(PickupCheckoutEffect.Message(reservation.pickupBlockedReason.takeIf { it.isNotBlank() } ?: "预约操作状态未获取，请刷新重试"))
                return@launch
            }
            val addresses = userRepository.getAddresses()
            // A failed address or balance load does not block checkout: it falls back to an empty
            // list and "0.00".
            val loadedAddresses = (addresses as? ApiResult.Success)?.data ?: emptyList()
            val balance = walletRepository.getBalance()
            val loadedBalance = (balance as? ApiResult.Success)?.data
            // Checked again because the two calls above also suspend.
            if (generation != checkoutGeneration) return@launch
            // Entering checkout resets every per-checkout field. The default address is the first
            // one flagged isDefault, else the first address, else null. shippingOptions starts as
            // an empty list when a shipping API exists, so no express type is selectable until
            // options arrive; otherwise it is null, which enables the fixed fallback range.
            updateState { state ->
                state.copy(
                    page = PickupPage.CHECKOUT,
                    loading = false,
                    selectedReservation = reservation,
                    showFeeConfirmation = false,
                    legacyFeeConfirmed = false,
                    addresses = loadedAddresses,
                    selectedAddressId = loadedAddresses.firstOrNull { it.isDefault }?.id ?: loadedAddresses.firstOrNull()?.id,
                    cashBalanceYuan = loadedBalance?.cashBalance?.formatYuan() ?: "0.00",
                    agreementAccepted = false,
                    agreementContent = "",
                    agreementLoading = false,
                    agreementError = null,
                    showAgreement = false,
                    checkoutDependenciesError = null,
                    freightFee = Money.ofFen(0L),
                    shippingOptions = if (checkoutShippingApi != null) emptyList<CheckoutShippingOption>() else null,
                    shippingLoading = false,
                    shippingError = null,
                    integral = IntegralDeductionState(),
                )
            }
            // The dependencies load must start before the policy load; see checkoutGeneration.
            loadCheckoutDependencies()
            loadPaymentPolicy()
            loadShippingOptions()
        }
    }

    /**
     * Refetches the selected reservation and replaces it only if the same checkout is still open.
     * A failure is reported through checkoutDependenciesFailed, which zeroes the fees.
     */
    private fun refreshPickupEligibility() {
        val reservation = currentState.selectedReservation ?: return
        val reservationId = reservation.id
        val generation = checkoutGeneration
        launch {
            when (val detail = withdrawRepository.getReservationDetail(reservationId)) {
                is ApiResult.Success -> if (isCurrentCheckout(generation, reservationId)) {
                    updateState { it.copy(selectedReservation = detail.data) }
                }
                else -> if (isCurrentCheckout(generation, reservationId)) {
                    checkoutDependenciesFailed(generation, detail.message("预约状态获取失败，请重试"))
                }
            }
        }
    }

    /**
     * Loads shop config, the fresh reservation (for its service fee) and the member profile in
     * sequence. The first failure stops the chain and goes through checkoutDependenciesFailed. The
     * generation is rechecked after each call because a newer run may have started meanwhile.
     */
    private fun loadCheckoutDependencies() {
        val reservation = currentState.selectedReservation ?: return
        checkoutGeneration += 1L
        val generation = checkoutGeneration
        launch {
            // Integral state is reset before loading, so no deduction computed from older fees
            // survives.
            updateState {
                it.copy(
                    checkoutDependenciesLoading = true,
                    checkoutDependenciesError = null,
                    integral = IntegralDeductionState(),
                )
            }
            integralController.clear()
            // runCatching turns anything thrown by the config API into a failure. On failure,
            // checkoutDependenciesFailed itself ignores the call if the generation has moved.
            val config = runCatching { miniProgramConfigApi.getConfig() }
            if (config.isFailure) {
                checkoutDependenciesFailed(generation, "提货配置加载失败，请重试")
                return@launch
            }
            val loadedConfig = config.getOrThrow()
            if (generation != checkoutGeneration) return@launch
            val detail = withdrawRepository.getReservationDetail(reservation.id)
            if (detail !is ApiResult.Success) {
                checkoutDependenciesFailed(generation, detail.message("提货工费加载失败，请重试"))
                return@launch
            }
            if (generation != checkoutGeneration) return@launch
            // A missing fee is parsed as an empty string, and any parse exception becomes null.
            // Both null and a negative amount, such as fen -1, fail the checkout instead of
            // pricing it.
            val serviceFee = runCatching { Money.ofYuan(detail.data.serviceFee.orEmpty()) }.getOrNull()
            if (serviceFee == null || serviceFee.fen < 0L) {
                checkoutDependenciesFailed(generation, "提货工费无效，请重试")
                return@launch
            }
            val profile = userRepository.getProfile()
            if (profile !is ApiResult.Success) {
                checkoutDependenciesFailed(generation, profile.message("会员信息加载失败，请重试"))
                return@launch
            }
            if (generation != checkoutGeneration) return@launch
            // Fees and membership land in one update. Freight is recomputed with the SVIP flag
            // from the profile, and fee confirmation is reset because the reservation was
            // replaced.
            updateState {
                it.copy(
                    checkoutDependenciesLoading = false,
                    checkoutDependenciesError = null,
                    pickupStoreName = loadedConfig.pickupShopName.orEmpty(),
                    pickupStoreAddress = loadedConfig.pickupAddress.orEmpty(),
                    pickupStoreHours = loadedConfig.pickupBusinessHours.orEmpty(),
                    selectedReservation = detail.data,
                    showFeeConfirmation = false,
                    legacyFeeConfirmed = false,
                    processingFee = serviceFee,
                    freightFee = it.pickupFreightFor(it.deliveryType, it.expressCompany, profile.data.isSvip),
                    isSvip = profile.data.isSvip,
                    availableIntegral = profile.data.integral,
                )
            }
            // Called last, after the fees are in state, so the context the controller builds from
            // state already holds them.
            integralController.setConfigAndPreview(loadedConfig.toIntegralDeductionConfig(IntegralDeductionScene.PLATE_EXCHANGE))
        }
    }

    /**
     * Fetches express options only for delivery type 1, and not while a fetch is already running.
     * The reply is applied only if the same reservation is still selected.
     */
    private fun loadShippingOptions() {
        val api = checkoutShippingApi ?: return
        val reservation = currentState.selectedReservation ?: return
        val reservationId = reservation.id
        if (currentState.deliveryType != 1 || currentState.shippingLoading) return
        updateState { it.copy(shippingLoading = true, shippingError = null) }
        shippingJob = launch {
            val options = runCatching { api.options("PLATE", reservationId) }
            if (currentState.selectedReservation?.id != reservationId) return@launch
            options.onSuccess { loaded ->
                updateState { state ->
                    val updated = state.copy(shippingOptions = loaded, shippingLoading = false, shippingError = null)
                    // Freight is recomputed from the updated copy because it depends on the
                    // options just stored.
                    updated.copy(
                        freightFee = updated.pickupFreightFor(updated.deliveryType, updated.expressCompany, updated.isSvip),
                    )
                }
                // The integral controller is notified only on success, since a failure leaves
                // freight unchanged.
                integralController.contextChanged()
            }.onFailure { _ ->
                updateState { state -> state.copy(shippingLoading = false, shippingError = "提货运费加载失败，请重试") }
            }
        }
    }

    /**
     * Works only for an order in the loaded list whose pickup information may be shown. It fills
     * the same shop fields that checkout uses, from the same config API.
     */
    private fun openPickupInfo(orderId: Long) {
        val order = currentState.orders.firstOrNull { it.id == orderId } ?: return
        if (!canShowPickupInformation(order)) return
        pickupInfoGeneration += 1L
        val generation = pickupInfoGeneration
        updateState {
            it.copy(
                pickupInfoOrderId = orderId,
                pickupInfoLoading = true,
                pickupInfoError = null,
            )
        }
        launch {
            val config = runCatching { miniProgramConfigApi.getConfig() }
            if (generation != pickupInfoGeneration) return@launch
            config.onSuccess { dto ->
                updateState {
                    it.copy(
                        pickupInfoLoading = false,
                        pickupInfoError = null,
                        pickupStoreName = dto.pickupShopName.orEmpty(),
                        pickupStoreAddress = dto.pickupAddress.orEmpty(),
                        pickupStoreHours = dto.pickupBusinessHours.orEmpty(),
                    )
                }
            }.onFailure { _ ->
                updateState { it.copy(pickupInfoLoading = false, pickupInfoError = "提货信息加载失败，请重试") }
            }
        }
    }

    /**
     * Ignored if the generation has moved. It zeroes every fee field and the available integral so
     * no outdated total can be submitted; requestSubmit also blocks while the error is set.
     */
    private fun checkoutDependenciesFailed(generation: Long, message: String) {
        if (generation != checkoutGeneration) return
        integralController.clear()
        updateState {
            it.copy(
                checkoutDependenciesLoading = false,
                checkoutDependenciesError = message,
                processingFee = Money.ofFen(0L),
                freightFee = Money.ofFen(0L),
                availableIntegral = 0,
                integral = IntegralDeductionState(),
            )
        }
        sendEffect(PickupCheckoutEffect.Message(message))
    }

    private fun loadPaymentPolicy() {
        // The generation is read first and later compared through isCurrentCheckout, which also
        // requires the checkout page and the same reservation.
        val generation = checkoutGeneration
        val reservation = currentState.selectedReservation ?: return
        val reservationId = reservation.id
        launch {
            updateState {
                it.copy(
                    paymentPolicyLoading = true,
                    paymentPolicyError = null,
                )
            }
            val policyResult = paymentSceneRepository.getPolicy()
            if (policyResult !is ApiResult.Success) {
                paymentPolicyFailed(generation, reservationId, policyResult.message("支付方式加载失败"))
                return@launch
            }
            // resolve is limited to balance, direct Alipay and Yike Alipay for the pickup scene. A
            // thrown error becomes a policy failure carrying its message.
            val resolved = runCatching {
                policyResult.data.resolve(
                    PaymentSceneKey.PICKUP,
                    setOf(
                        PaymentMethodCode.BALANCE,
                        PaymentMethodCode.ALIPAY_DIRECT,
                        PaymentMethodCode.YIKE_ALIPAY,
                    ),
                )
            }.getOrElse { error ->
                paymentPolicyFailed(generation, reservationId, error.message)
                return@launch
            }
            // An unconfigured scene uses the built-in list. A configured one keeps its methods and
            // expands Yike entries into channels.
            val methods = if (!resolved.configured) {
                fallbackPickupMethods()
            } else {
                resolved.methods.expandYikeMethods()
            }
            if (!isCurrentCheckout(generation, reservationId)) return@launch
            updateState { state ->
                val defaultMethod = methods.firstOrNull { it.isDefault }?.code ?: methods.firstOrNull()?.code
                state.copy(
                    paymentMethods = methods,
                    selectedPaymentMethod = defaultMethod,
                    paymentPolicyLoading = false,
                    paymentPolicyError = if (methods.isEmpty()) "当前暂无可用支付方式" else null,
                )
            }
        }
    }

    private suspend fun fallbackPickupMethods(): List<PaymentMethodPolicy> {
        // Built-in list with direct Alipay as the default. The Yike projection is fetched, and a
        // failed fetch passes null to expandAvailableYikeChannels.
        val base = listOf(
            pickupMethod(PaymentMethodCode.ALIPAY_DIRECT, "支付宝支付", isDefault = true),
            pickupMethod(PaymentMethodCode.YIKE_ALIPAY, "在线支付", isDefault = false),
            pickupMethod(PaymentMethodCode.BALANCE, "余额支付", isDefault = false),
        )
        val projection = (yikePaymentRepository.getProjection() as? ApiResult.Success)?.data
        return base.expandAvailableYikeChannels(PaymentSceneKey.PICKUP, projection)
    }

    private suspend fun List<PaymentMethodPolicy>.expandYikeMethods(): List<PaymentMethodPolicy> {
        // Skips the projection request when no Yike Alipay entry exists.
        if (none { it.code == PaymentMethodCode.YIKE_ALIPAY }) return this
        val projection = (yikePaymentRepository.getProjection() as? ApiResult.Success)?.data
        return expandAvailableYikeChannels(PaymentSceneKey.PICKUP, projection)
    }

    /**
     * Shared staleness test: the generation is unchanged, the checkout page is still shown and the
     * same reservation is selected.
     */
    private fun isCurrentCheckout(generation: Long, reservationId: Long): Boolean =
        generation == checkoutGeneration &&
            currentState.page == PickupPage.CHECKOUT &&
            currentState.selectedReservation?.id == reservationId

    private fun paymentPolicyFailed(generation: Long, reservationId: Long, message: String?) {
        if (!isCurrentCheckout(generation, reservationId)) return
        // The raw error text goes through toSafeUserMessage with a fallback text before it is
        // stored and shown.
        val safeMessage = message.toSafeUserMessage("支付方式加载失败，请重试")
        updateState {
            it.copy(
                paymentMethods = emptyList(),
                selectedPaymentMethod = null,
                paymentPolicyLoading = false,
                paymentPolicyError = safeMessage,
            )
        }
        sendEffect(PickupCheckoutEffect.Message(safeMessage))
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure with a message, so the most
     * basic problem is reported first. Repeated taps are ignored while submitting or verifying a
     * password. Only after every check passes does it ask for legacy-fee confirmation, then the
     * pay password for balance, or create the order directly for other methods.
     */
    private fun requestSubmit() {
        val state = currentState
        val method = state.selectedPaymentMethod
        val shippingBlockReason = state.shippingBlockReason
        if (state.submitting || state.payPasswordVerifying) return
        when {
            state.checkoutDependenciesLoading -> sendEffect(PickupCheckoutEffect.Message("结算信息加载中，请稍候"))
            state.checkoutDependenciesError != null -> sendEffect(PickupCheckoutEffect.Message(state.checkoutDependenciesError))
            shippingBlockReason != null -> sendEffect(PickupCheckoutEffect.Message(shippingBlockReason))
            state.integral.previewLoading -> sendEffect(PickupCheckoutEffect.Message("贝币抵扣金额计算中，请稍候"))
            state.integral.validationMessage.isNotBlank() -> sendEffect(PickupCheckoutEffect.Message(state.integral.validationMessage))
            // A selection that is not yet confirmed gets the same waiting message as a running
            // preview.
            !state.integral.hasConfirmedSelection -> sendEffect(PickupCheckoutEffect.Message("贝币抵扣金额计算中，请稍候"))
            state.paymentPolicyLoading -> sendEffect(PickupCheckoutEffect.Message("支付方式加载中，请稍候"))
            method == null -> sendEffect(
                PickupCheckoutEffect.Message(state.paymentPolicyError ?: "请选择支付方式"),
            )
            state.deliveryType == 1 && state.selectedAddressId == null -> sendEffect(
                PickupCheckoutEffect.Message("请选择收货地址"),
            )
            state.deliveryType == 2 && state.receiverName.trim().isEmpty() -> sendEffect(
                PickupCheckoutEffect.Message("请输入提货人姓名"),
            )
            state.deliveryType == 2 && !state.receiverPhone.matches(PHONE_REGEX) -> sendEffect(
                PickupCheckoutEffect.Message("请输入正确的提货人手机号"),
            )
            !state.agreementAccepted -> sendEffect(
                PickupCheckoutEffect.Message("请先阅读并同意《反诈安全协议》"),
            )
            // Balance sufficiency is checked before fee confirmation, so the confirmation dialog
            // is not shown for a payment the balance cannot cover.
            method == PaymentMethodCode.BALANCE &&
                !hasSufficientPickupBalance(state.cashBalanceYuan, state.finalPayable()) ->
                sendEffect(PickupCheckoutEffect.BalanceInsufficient)
            // Shows the confirmation dialog and stops. ConfirmLegacyFee then sets
            // legacyFeeConfirmed and calls requestSubmit again.
            state.selectedReservation?.feeConfirmationRequired == true && !state.legacyFeeConfirmed -> {
                updateState { it.copy(showFeeConfirmation = true) }
            }
            // A balance payment waits for PayPasswordSubmitted, which leads to
            // onPayPasswordVerified.
            method == PaymentMethodCode.BALANCE -> {
                updateState { it.copy(showPayPassword = true) }
            }
            else -> createOrder(method)
        }
    }

    /**
     * Unchecking is immediate. Checking needs loaded content; without it, the agreement is fetched
     * and accepted once it loads, without opening the modal.
     */
    private fun toggleAgreement() {
        if (currentState.agreementAccepted) {
            updateState { it.copy(agreementAccepted = false) }
            return
        }
        if (currentState.agreementContent.isNotBlank()) {
            updateState { it.copy(agreementAccepted = true) }
            return
        }
        loadAgreement(openModal = false, acceptAfterLoad = true)
    }

    private fun openAgreement() {
        if (currentState.agreementContent.isNotBlank()) {
            updateState { it.copy(showAgreement = true) }
            return
        }
        loadAgreement(openModal = true, acceptAfterLoad = false)
    }

    /**
     * Ignored while a load runs or when no reservation is selected. Results are dropped if the
     * checkout changed meanwhile, and blank content counts as not ready and is not accepted.
     */
    private fun loadAgreement(openModal: Boolean, acceptAfterLoad: Boolean) {
        val state = currentState
        if (state.agreementLoading) return
        val generation = checkoutGeneration
        val reservationId = state.selectedReservation?.id ?: return
        launch {
            updateState {
                it.copy(
                    agreementLoading = true,
                    agreementError = null,
                )
            }
            when (val agreement = settingsRepository.getAgreement("anti_fraud")) {
                is ApiResult.Success -> {
                    if (!isCurrentCheckout(generation, reservationId)) return@launch
                    val content = agreement.data.content.trim()
                    if (content.isBlank()) {
                        updateState {
                            it.copy(agreementLoading = false, agreementError = "反诈安全协议尚未就绪")
                        }
                        sendEffect(PickupCheckoutEffect.Message("反诈安全协议尚未就绪"))
                    } else {
                        // Acceptance can only be added here, never removed, so an earlier
                        // acceptance stays.
                        updateState {
                            it.copy(
                                agreementAccepted = it.agreementAccepted || acceptAfterLoad,
                                agreementContent = content,
                                agreementLoading = false,
                                agreementError = null,
                                showAgreement = openModal,
                            )
                        }
                    }
                }
                else -> {
                    if (!isCurrentCheckout(generation, reservationId)) return@launch
                    val errorMessage = agreement.message("反诈安全协议加载失败，请重试")
                    updateState {
                        it.copy(agreementLoading = false, agreementError = errorMessage, showAgreement = false)
                    }
                    sendEffect(PickupCheckoutEffect.Message(errorMessage))
                }
            }
        }
    }

    private fun onPayPasswordVerified() {
        // Acts only while the password sheet is open and no order is being submitted, so a
        // repeated event cannot create two orders.
        if (!currentState.showPayPassword || currentState.submitting) return
        updateState { it.copy(showPayPassword = false, payPasswordVerifying = false) }
        createOrder(PaymentMethodCode.BALANCE)
    }

    /**
     * The request is built from the state snapshot taken before launching. The reservation is then
     * refetched to make sure it can still be paid. The shipping-block and integral checks are
     * repeated because onPayPasswordVerified reaches this point without going through
     * requestSubmit.
     */
    private fun createOrder(method: PaymentMethodCode) {
        val state = currentState
        val reservation = state.selectedReservation ?: return
        if (state.submitting) return
        val shippingBlockReason = state.shippingBlockReason
        if (shippingBlockReason != null) {
            failPayment(shippingBlockReason)
            return
        }
        if (!state.integral.hasConfirmedSelection) {
            sendEffect(PickupCheckoutEffect.Message("贝币抵扣金额计算中，请稍候"))
            return
        }
        launch {
            // submitting is set inside the coroutine. Every branch below ends in completePayment,
            // failPayment, a cleared flag with a launch effect, or createYikeOrder, so the flag is
            // reset in each case.
            updateState { it.copy(submitting = true) }
            val latest = withdrawRepository.getReservationDetail(reservation.id)
            if (latest !is ApiResult.Success) {
                failPayment(latest.message("预约状态获取失败，请重试"))
                return@launch
            }
            if (!canOpenPickupCheckout(latest.data.pickupAction)) {
                failPayment(latest.data.pickupBlockedReason.takeIf { it.isNotBlank() } ?: "当前预约不可支付，请返回订单列表")
                return@launch
            }
            // Address and express are sent only for type 1. Receiver fields are sent only for type
            // 2 and are empty strings otherwise. feeDetails are included only when the reservation
            // requires confirmation and the user has confirmed.
            val request = PickupOrderRequest(
                reservationId = reservation.id,
                metalType = reservation.metalType,
                plateWeight = reservation.reservedWeight,
                deliveryType = state.deliveryType,
                paymentMethod = method,
                addressId = state.selectedAddressId.takeIf { state.deliveryType == 1 },
                expressCompany = state.expressCompany.takeIf { state.deliveryType == 1 },
                freightAmount = state.freightFee.formatYuan(),
                receiverName = state.receiverName.takeIf { state.deliveryType == 2 }.orEmpty(),
                receiverPhone = state.receiverPhone.takeIf { state.deliveryType == 2 }.orEmpty(),
                integralDeductionCount = state.integral.selectedCount,
                expectedServiceFee = state.processingFee.formatYuan(),
                expectedFeeDetails = reservation.feeDetails
                    .takeIf { reservation.feeConfirmationRequired && state.legacyFeeConfirmed },
            )
            // On success the method decides the follow-up: balance completes at once, direct
            // Alipay emits LaunchAlipay with the returned order info, and Yike methods create a
            // second order through the Yike repository.
            when (val response = withdrawRepository.createPickupOrder(request)) {
                is ApiResult.Success -> when (method) {
                    PaymentMethodCode.BALANCE -> completePayment(response.data.orderNo)
                    PaymentMethodCode.ALIPAY_DIRECT -> {
                        val orderInfo = response.data.alipayOrderInfo
                        if (orderInfo.isNullOrBlank()) {
                            failPayment("未获取到支付宝订单信息")
                        } else {
                            updateState { it.copy(submitting = false) }
                            sendEffect(
                                PickupCheckoutEffect.LaunchAlipay(
                                    orderInfo = orderInfo,
                                    orderNo = response.data.orderNo,
                                ),
                            )
                        }
                    }
                    PaymentMethodCode.YIKE_ALIPAY, PaymentMethodCode.YIKE_WECHAT -> {
                        val channel = method.toYikePaymentMethodOrNull()
                        if (channel == null) {
                            failPayment("当前支付方式不可用")
                        } else {
                            createYikeOrder(response.data.orderNo, channel)
                        }
                    }
                    else -> failPayment("当前支付方式不可用")
                }
                else -> {
                    val errorMessage = response.message("提货订单提交失败")
                    failPayment(errorMessage)
                    // A failure whose text contains this phrase triggers a dependency reload,
                    // which refetches the service fee and resets legacy-fee confirmation.
                    if (errorMessage.contains("提货工费已更新")) {
                        loadCheckoutDependencies()
                    }
                }
            }
        }
    }

    /**
     * If the Yike order already reports fulfillment, payment completes without a cashier.
     * Otherwise the pending order is kept for the later query, and the cashier is launched with
     * its payment number and token.
     */
    private suspend fun createYikeOrder(orderNo: String, method: YikePaymentMethod) {
        when (val response = yikePaymentRepository.createBusinessOrder(PaymentSceneKey.PICKUP, orderNo, method)) {
            is ApiResult.Success -> {
                if (response.data.isFulfillmentSucceeded) {
                    completePayment(orderNo)
                } else {
                    updateState {
                        it.copy(
                            submitting = false,
                            pendingYikeOrder = response.data,
                        )
                    }
                    sendEffect(
                        PickupCheckoutEffect.LaunchYikeCashier(
                            method = method,
                            paymentNo = response.data.paymentNo,
                            checkoutToken = response.data.checkoutToken,
                        ),
                    )
                }
            }

            else -> failPayment(response.message("在线支付发起失败"))
        }
    }

    private fun handleAlipayResult(orderNo: String, result: AlipayResult) {
        // Success and Processing both go to server-side confirmation; a cancel or a failure only
        // shows a message.
        when (result) {
            AlipayResult.Success,
            AlipayResult.Processing,
            -> confirmDirectPayment(orderNo)

            AlipayResult.Cancelled -> failPayment("您已取消支付")
            is AlipayResult.Failure -> failPayment(result.message.ifBlank { "支付宝支付失败" })
        }
    }

    private fun confirmDirectPayment(orderNo: String) {
        // Polls up to QUERY_ATTEMPTS times with QUERY_INTERVAL_MS between tries: 3 tries and two
        // 800 ms waits. A true result completes the payment and false keeps polling. An error ends
        // the loop only on the last attempt; an earlier error is followed by another try. If no
        // try succeeds, the user is told to check the orders list.
        launch {
            updateState { it.copy(submitting = true) }
            repeat(QUERY_ATTEMPTS) { attempt ->
                when (val result = orderRepository.queryPayResult(orderNo, MallPaymentQueryChannel.ALIPAY)) {
                    is ApiResult.Success -> if (result.data) {
                        completePayment(orderNo)
                        return@launch
                    }
                    is ApiResult.Error -> if (attempt == QUERY_ATTEMPTS - 1) {
                        failPayment(result.message)
                        return@launch
                    }
                    else -> Unit
                }
                if (attempt + 1 < QUERY_ATTEMPTS) {
                    delay(QUERY_INTERVAL_MS)
                }
            }
            failPayment("支付结果处理中，请在提货订单中查询")
        }
    }

    /**
     * When the cashier opened, the payment is queried once the app returns to the foreground. If it
     * failed to open, the polling flags are
     * cleared and the Yike order is queried once to see whether it is already fulfilled.
     */
    private fun handleYikeCashierLaunch(opened: Boolean) {
        if (opened) {
            awaitingYikeReturn = true
            return
        }
        confirmYikePayment(launchFailed = true)
    }

    /**
     * Queries the pending payment once. launchFailed chooses the wording of the failure message.
     */
    private fun confirmYikePayment(launchFailed: Boolean) {
        val pending = currentState.pendingYikeOrder
        if (pending == null) {
            failPayment("支付订单信息缺失，请稍后查询")
            return
        }
        launch {
            updateState { it.copy(submitting = true) }
            when (val response = yikePaymentRepository.queryBusinessOrder(pending.paymentNo, PaymentSceneKey.PICKUP, pending.businessOrderNo)) {
                is ApiResult.Success -> if (response.data.isFulfillmentSucceeded) {
                    completePayment(response.data.businessOrderNo)
                } else {
                    failPayment(if (launchFailed) "在线支付发起失败" else "支付结果处理中，请在提货订单中查询")
                }
                else -> failPayment(response.message("支付结果处理中，请在提货订单中查询"))
            }
        }
    }

    /**
     * Returns to the orders tab and clears the checkout and Yike fields. The tab is set before
     * loadCurrentList, so the order list is the one reloaded.
     */
    private fun completePayment(orderNo: String) {
        updateState {
            it.copy(
                page = PickupPage.LIST,
                selectedListTab = PickupListTab.ORDERS,
                submitting = false,
                selectedReservation = null,
                pendingYikeOrder = null,
            )
        }
        sendEffect(PickupCheckoutEffect.PaymentCompleted(orderNo))
        loadCurrentList(reset = true)
    }

    /**
     * Common exit for failed payments and cancellations. It clears submitting and the Yike polling
     * flags but leaves the current page as it is, so the user can retry.
     */
    private fun failPayment(message: String) {
        updateState {
            it.copy(
                submitting = false,
            )
        }
        sendEffect(PickupCheckoutEffect.Message(message))
    }

    /**
     * Shares the submitting flag with payment, so a cancel is refused while a submission is
     * running. On success, reservations reload from page 1.
     */
    private fun cancelReservation(reservationId: Long) {
        if (currentState.submitting) return
        launch {
            updateState { it.copy(submitting = true) }
            when (val result = withdrawRepository.cancelReservation(reservationId)) {
                is ApiResult.Success -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(PickupCheckoutEffect.Message("预约已取消"))
                    loadReservations(reset = true)
                }
                else -> failPayment(result.message("取消预约失败"))
            }
        }
    }

    /**
     * Same flow as cancelReservation, applied to an order; on success, orders reload from page 1.
     */
    private fun cancelOrder(orderNo: String) {
        if (currentState.submitting) return
        launch {
            updateState { it.copy(submitting = true) }
            when (val result = withdrawRepository.cancelOrder(orderNo)) {
                is ApiResult.Success -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(PickupCheckoutEffect.Message("提货已取消"))
                    loadOrders(reset = true)
                }
                else -> failPayment(result.message("取消提货失败"))
            }
        }
    }

    /**
     * Returns null when no reservation is selected. Amounts are converted from fen to yuan
     * doubles, for example 12345 fen becomes 123.45. The order and payable amounts are both the
     * pre-integral total, and the discount is zero. Preview is held back while dependencies load
     * or have failed, while shipping is blocked, or while type 1 has no address.
     */
    private fun integralContext(): IntegralDeductionContext? {
        val state = currentState
        val reservation = state.selectedReservation ?: return null
        val price = state.payableBeforeIntegral().fen / 100.0
        return IntegralDeductionContext(
            scene = IntegralDeductionScene.PLATE_EXCHANGE,
            bizId = reservation.id.toString(),
            addressId = pickupIntegralAddressId(state.deliveryType, state.selectedAddressId),
            baseAmount = price,
            payableBefore = price,
            couponAmount = 0.0,
            expressType = pickupIntegralExpressType(state.deliveryType, state.expressCompany),
            freightFee = state.freightFee.fen / 100.0,
            metalType = reservation.metalType,
            availableIntegralFallback = state.availableIntegral,
            disabled = state.checkoutDependenciesLoading ||
                state.checkoutDependenciesError != null ||
                state.shippingBlockReason != null ||
                (state.deliveryType == 1 && state.selectedAddressId == null),
        )
    }

    /**
     * Built-in policy entry marked AVAILABLE; the remaining positional arguments are fixed.
     */
    private fun pickupMethod(code: PaymentMethodCode, name: String, isDefault: Boolean) =
        PaymentMethodPolicy(
            code,
            name,
            PaymentMethodAvailability.AVAILABLE,
            true,
            isDefault,
            null,
            null,
            null,
        )

    private companion object {
        // Each tab has its own page size: 30 reservations or 20 orders per request.
        const val RESERVATION_PAGE_SIZE = 30
        const val ORDER_PAGE_SIZE = 20
        // Used by confirmDirectPayment: 3 queries, 800 ms apart.
        const val QUERY_ATTEMPTS = 3
        const val QUERY_INTERVAL_MS = 800L
        // Accepts 11 digits that start with 1 followed by a digit from 3 to 9. For example,
        // 13800138000 passes and 12800138000 fails.
        val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")
    }
}
