/*
 * Runs the order screens as an MVI view model. handleEvent sends each event to a handler. The
 * handler writes OrderState through updateState and reports one-off outcomes, such as errors and
 * payment results, through sendEffect. List and detail loads are guarded by revision counters: a
 * response is dropped if its counter no longer matches the latest request, or if it was made for a
 * different status filter. Payment has two stages. openPayment loads and resolves the selectable
 * methods into state, and confirmSelectedPayment then dispatches to direct Alipay, balance after
 * the password dialog, or the Yike cashier. For the cashier, the pending business order is stored,
 * and the lifecycle collector in init starts server queries once the app returns to the
 * foreground.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.domain.model.expandAvailableYikeChannels
import com.garderex.userapp.domain.model.resolve
import com.garderex.userapp.domain.model.isPaymentExpired
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull
import com.garderex.userapp.domain.repository.OrderCenterRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.domain.usecase.PayOrderResult
import com.garderex.userapp.domain.usecase.PayOrderUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * 订单页 ViewModel：订单列表、详情、支付、物流、确认收货与售后。
 *
 * 数据来源：
 *  - [OrderRepository]：订单列表、详情、取消、物流、确认收货、退款
 *  - [PayOrderUseCase]：支付宝直付
 *  - [PaymentSceneRepository]：可用支付方式
 *  - [YikePaymentRepository]：云支付收银台与支付结果查询
 */
class OrderViewModel(
    private val orderRepository: OrderRepository,
    private val payOrderUseCase: PayOrderUseCase,
    private val orderCenterRepository: OrderCenterRepository? = null,
    private val userId: Long = 0L,
    private val paymentSceneRepository: PaymentSceneRepository? = null,
    private val yikePaymentRepository: YikePaymentRepository? = null,
    private val userRepository: UserRepository? = null,
    private val lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<OrderState, OrderEvent, OrderEffect>(
    initialState = OrderState(),
    dispatchers = dispatchers,
) {
    /**
     * Collects the app lifecycle for as long as the view model lives. The flag check means only a
     * foreground event after a cashier launch starts a query. The flag is cleared before querying,
     * so a repeated foreground event does not start a second poll for the same order.
     */
    init {
        launch {
            lifecycleState.collect { state ->
                // 从收银台返回前台后查单确认支付结果
                if (state == AppLifecycleState.FOREGROUND && currentState.awaitingYikeCashierReturn) {
                    updateState { copy(awaitingYikeCashierReturn = false) }
                    confirmYikePayment(launchFailed = false)
                }
            }
        }
    }

    /**
     * Holds the running list request. loadOrders cancels it before starting a new first-page load.
     * loadNextPage replaces the reference without cancelling.
     */
    private var orderListJob: Job? = null
    /**
     * Bumped by every loadOrders call. Each list request captures the value and ignores its result
     * if the value has changed since. loadNextPage reuses the current value, so a refresh started
     * during a next-page load makes that page's result stale.
     */
    private var orderListRevision = 0L
    /**
     * Bumped by loadDetail and closeDetail. Detail, after-sale preview and logistics results are
     * checked against it. For example, opening order A (revision 1) and then order B (revision 2)
     * discards A's late response.
     */
    private var orderDetailJob: Job? = null
    private var orderDetailRevision = 0L

    /**
     * LoadOrders, RefreshOrders and Retry all run the same first-page load. The remaining events
     * each map to one handler below.
     */
    override fun handleEvent(event: OrderEvent) {
        when (event) {
            is OrderEvent.LoadOrders -> loadOrders()
            is OrderEvent.RefreshOrders -> loadOrders()
            is OrderEvent.LoadBadgeCounts -> loadBadgeCounts()
            is OrderEvent.LoadNextPage -> loadNextPage()
            is OrderEvent.FilterByStatus -> filterByStatus(event.status)
            is OrderEvent.LoadDetail -> loadDetail(event.orderNo)
            is OrderEvent.CloseDetail -> closeDetail()
            is OrderEvent.Pay -> openPayment(event.orderNo)
            is OrderEvent.SelectPaymentMethod -> {
                // Only a code that appears in the loaded paymentMethods can be selected. An
                // unknown code leaves the current selection unchanged.
                val policy = currentState.paymentMethods.find { it.code == event.method }
                if (policy != null) {
                    updateState {
                        copy(
                            selectedPaymentMethod = event.method,
                        )
                    }
                }
            }
            OrderEvent.ConfirmPayment -> confirmSelectedPayment()
            // Closing the selector clears the pending order and its methods. isPaying and any
            // cashier wait are left as they are.
            OrderEvent.DismissPayment -> updateState {
                copy(
                    paymentOrderNo = null,
                    paymentMethods = emptyList(),
                    selectedPaymentMethod = null,
                    paymentPolicyError = null,
                )
            }
            is OrderEvent.PayPasswordSubmitted -> onPayPasswordVerified()
            // Hiding the password dialog keeps paymentOrderNo and the BALANCE selection, so
            // confirming again reopens the dialog for the same order.
            OrderEvent.DismissPayPassword -> updateState { copy(showPayPassword = false, payPasswordVerifying = false) }
            is OrderEvent.YikeCashierLaunchResult -> handleYikeCashierLaunch(event.opened)
            is OrderEvent.Cancel -> cancelOrder(event.id, event.orderNo)
            is OrderEvent.Retry -> loadOrders()
            // 物流
            is OrderEvent.LoadLogistics -> loadLogistics(event.orderNo)
            is OrderEvent.ToggleLogisticsExpanded -> toggleLogisticsExpanded()
            // 确认收货
            is OrderEvent.ConfirmReceipt -> confirmReceipt(event.id, event.orderNo)
            // 售后
            is OrderEvent.LoadRefundReasons -> loadRefundReasons()
            is OrderEvent.SelectRefundReason -> selectRefundReason(event.index)
            is OrderEvent.UpdateRefundReason -> updateRefundReason(event.text)
            is OrderEvent.ShowRefundForm -> showRefundForm(event.show)
            is OrderEvent.SubmitRefund -> submitRefund(event.orderId, event.reason, event.images)
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 角标数量
    // ═══════════════════════════════════════════════════════════

    private fun loadBadgeCounts() {
        // Without an order-center repository, badge counts are never loaded.
        val repo = orderCenterRepository ?: return
        launch {
            // On any non-success result the state is left unchanged.
            when (val result = repo.getBadgeCounts(userId)) {
                is ApiResult.Success -> updateState { copy(badgeCounts = result.data) }
                else -> Unit
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 列表
    // ═══════════════════════════════════════════════════════════

    private fun loadOrders() {
        // Badge counts are refreshed with every first-page load, apart from the list request and
        // its revision check.
        loadBadgeCounts()
        val status = currentState.statusFilter
        val requestId = ++orderListRevision
        // When orders are already shown, the load counts as a refresh. The list stays visible
        // under isRefreshing instead of being replaced by a full loading state.
        val preserveVisibleContent = currentState.orders.isNotEmpty()
        orderListJob?.cancel()
        updateState {
            copy(
                isLoading = !preserveVisibleContent,
                isRefreshing = preserveVisibleContent,
                isLoadingMore = false,
                error = null,
                loadMoreError = null,
            )
        }
        orderListJob = launch {
            // Always requests page 1 with PAGE_SIZE items on the IO dispatcher, using the filter
            // captured before the call.
            when (val result = withContext(dispatchers.io) { orderRepository.getOrderPage(status = status, page = 1, limit = PAGE_SIZE) }) {
                is ApiResult.Success -> {
                    // A newer loadOrders call or a changed filter makes this result stale. It is
                    // dropped without touching the loading flags, which belong to the newer
                    // request.
                    if (requestId != orderListRevision || status != currentState.statusFilter) return@launch
                    val page = result.data
                    // The first page replaces the whole list. distinctBy on orderStableId keeps
                    // the first occurrence of each order.
                    updateState {
                        copy(
                            orders = page.items.distinctBy { order -> orderStableId(order) },
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            error = null,
                            currentPage = 1,
                            hasMore = page.hasMore,
                        )
                    }
                }
                is ApiResult.Error -> {
                    // resetList = true puts the message in error, the full-screen failure, instead
                    // of loadMoreError. All three failure branches do the same.
                    listFailure(result.message, resetList = true, requestId = requestId, requestedStatus = status)
                }
                is ApiResult.NetworkError -> {
                    listFailure(result.messageFor(), resetList = true, requestId = requestId, requestedStatus = status)
                }
                else -> {
                    listFailure(GENERIC_ERROR, resetList = true, requestId = requestId, requestedStatus = status)
                }
            }
        }
    }

    // 加载下一页并追加到列表；失败时保留已加载内容。
    private fun loadNextPage() {
        // Skipped while any list load is running or when the last page reported hasMore false, so
        // repeated scroll triggers do not start a second page request.
        if (currentState.isLoading || currentState.isRefreshing || currentState.isLoadingMore || !currentState.hasMore) return
        // For example, with currentPage 2 this requests page 3. currentPage advances only after
        // that page succeeds, so a failed page is requested again on the next attempt.
        val nextPage = currentState.currentPage + 1
        val status = currentState.statusFilter
        // Captures the revision without bumping it, so a later loadOrders invalidates this page's
        // result.
        val requestId = orderListRevision
        updateState { copy(isLoadingMore = true, loadMoreError = null) }
        // Storing this job lets a later loadOrders cancel the next-page request it supersedes.
        orderListJob = launch {
            when (val result = withContext(dispatchers.io) { orderRepository.getOrderPage(status = status, page = nextPage, limit = PAGE_SIZE) }) {
                is ApiResult.Success -> {
                    if (requestId != orderListRevision || status != currentState.statusFilter) return@launch
                    val page = result.data
                    // Appends the page and removes duplicates by orderStableId. An order that was
                    // already listed keeps its earlier position, so items that shifted between
                    // pages appear only once.
                    updateState {
                        copy(
                            orders = (orders + page.items).distinctBy { order -> orderStableId(order) },
                            isLoadingMore = false,
                            loadMoreError = null,
                            currentPage = nextPage,
                            hasMore = page.hasMore,
                        )
                    }
                }
                is ApiResult.Error -> {
                    // resetList = false keeps the loaded items and any existing error, and reports
                    // the message as loadMoreError.
                    listFailure(result.message, resetList = false, requestId, status)
                }
                is ApiResult.NetworkError -> {
                    listFailure(result.messageFor(), resetList = false, requestId, status)
                }
                else -> {
                    listFailure(GENERIC_ERROR, resetList = false, requestId, status)
                }
            }
        }
    }

    private fun filterByStatus(status: OrderStatus?) {
        // Selecting the current filter again does nothing. A new filter clears the list first, so
        // loadOrders sees no visible content and shows a full loading state rather than a refresh.
        if (status == currentState.statusFilter) return
        updateState {
            copy(
                statusFilter = status,
                currentPage = 1,
                hasMore = true,
                orders = emptyList(),
                error = null,
                loadMoreError = null,
            )
        }
        loadOrders()
    }

    /**
     * Applies a list failure only if it comes from the latest request and its filter is still
     * selected. A stale failure changes no state and shows no message.
     */
    private fun listFailure(
        message: String,
        resetList: Boolean,
        requestId: Long,
        requestedStatus: OrderStatus?,
    ) {
        if (requestId != orderListRevision || requestedStatus != currentState.statusFilter) return
        updateState {
            copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                error = if (resetList) message else error,
                loadMoreError = if (resetList) null else message,
            )
        }
        // Every applied failure also emits a ShowError effect, besides setting the state field.
        sendEffect(OrderEffect.ShowError(message))
    }

    // ═══════════════════════════════════════════════════════════
    // 详情
    // ═══════════════════════════════════════════════════════════

    private fun loadDetail(orderNo: String) {
        // Each call bumps the revision and cancels the previous detail job. Logistics and
        // after-sale input from the previous detail are reset here.
        val requestId = ++orderDetailRevision
        orderDetailJob?.cancel()
        // currentOrder is kept only when the same orderNo is reloaded. A refresh after payment
        // keeps the order on screen, while a different order starts blank.
        updateState {
            copy(
                currentOrder = currentOrder?.takeIf { order -> order.orderNo == orderNo },
                canApplyAfterSale = false,
                isLoading = true,
                error = null,
                logistics = null,
                logisticsExpanded = false,
                refundReason = "",
                selectedRefundReason = -1,
                showRefundForm = false,
            )
        }
        orderDetailJob = launch {
            when (val result = orderRepository.getOrderDetail(orderNo)) {
                is ApiResult.Success -> {
                    // A stale response is dropped before any state change.
                    if (requestId != orderDetailRevision) return@launch
                    val order = result.data
                    updateState { copy(isLoading = false, currentOrder = order, error = null) }
                    // An unpaid order past its deadline, as judged by isPaymentExpired against the
                    // current clock, is reported and cancelled instead of being shown as payable.
                    // A successful cancel reloads this detail.
                    if (order.isPendingPayment && isPaymentExpired(order.payDeadlineMs, nowMs())) {
                        sendEffect(OrderEffect.ShowError(PAYMENT_EXPIRED_MSG))
                        cancelOrderInternal(order.id, orderNo)
                    } else {
                        // Tracking is fetched only for express delivery with a delivery id and a
                        // SHIPPED or COMPLETED status. The delivery type is compared ignoring
                        // case, so "EXPRESS" also matches.
                        if (order.deliveryType.equals("express", ignoreCase = true) &&
                            order.deliveryId.isNotBlank() &&
                            (order.status == OrderStatus.SHIPPED || order.status == OrderStatus.COMPLETED)
                        ) {
                            loadLogistics(orderNo)
                        }
                        // For orders without after-sale support, canApplyAfterSale stays false, as
                        // it was set at the start of the load.
                        if (!order.supportsAfterSaleApplication) return@launch
                        val preview = orderRepository.getItemAfterSalePreview(order.id)
                        // The revision is checked again after this second request, because another
                        // loadDetail or closeDetail may have run in the meantime.
                        if (requestId != orderDetailRevision) return@launch
                        when (preview) {
                            is ApiResult.Success -> {
                                // Application is allowed only when the server permits it and at
                                // least one item has a positive available quantity. An empty item
                                // list gives false.
                                val canApply = preview.data.canApply &&
                                    preview.data.items.any { item -> item.availableQty > 0 }
                                updateState { copy(canApplyAfterSale = canApply) }
                            }
                            is ApiResult.Error -> sendEffect(OrderEffect.ShowError(preview.message))
                            is ApiResult.NetworkError -> sendEffect(OrderEffect.ShowError(preview.messageFor()))
                            else -> sendEffect(OrderEffect.ShowError(GENERIC_ERROR))
                        }
                    }
                }
                is ApiResult.Error -> {
                    // Each failure branch checks the revision first, so only the latest detail
                    // request can set error.
                    if (requestId != orderDetailRevision) return@launch
                    onFailure(result.message)
                }
                is ApiResult.NetworkError -> {
                    if (requestId != orderDetailRevision) return@launch
                    onFailure(result.messageFor())
                }
                else -> {
                    if (requestId != orderDetailRevision) return@launch
                    onFailure(GENERIC_ERROR)
                }
            }
        }
    }

    private fun closeDetail() {
        // Bumping the revision makes in-flight detail, preview and logistics responses stale. The
        // list is then reloaded so it shows any change made in the detail.
        orderDetailRevision++
        orderDetailJob?.cancel()
        updateState {
            copy(
                currentOrder = null,
                error = null,
                canApplyAfterSale = false,
                logistics = null,
                logisticsExpanded = false,
                refundReason = "",
                selectedRefundReason = -1,
                showRefundForm = false,
            )
        }
        loadOrders()
    }

    // ═══════════════════════════════════════════════════════════
    // 支付
    // ═══════════════════════════════════════════════════════════

    /**
     * 打开支付选择器：记录待支付订单号并加载可用支付方式；
     * 未配置支付方式仓库时仅提供支付宝直付。
     */
    private fun openPayment(orderNo: String) {
        // Ignored while a payment is running or methods are still loading, so repeated taps do not
        // restart the selector.
        if (currentState.isPaying || currentState.paymentPolicyLoading) return
        updateState {
            copy(
                paymentOrderNo = orderNo,
                paymentMethods = emptyList(),
                selectedPaymentMethod = null,
                paymentPolicyLoading = true,
                paymentPolicyError = null,
            )
        }
        val repo = paymentSceneRepository
        if (repo == null) {
            // Without a scene repository, the selector offers only direct Alipay, preselected.
            val fallback = listOf(orderPaymentMethod(PaymentMethodCode.ALIPAY_DIRECT, "支付宝支付", defaultMethod = true))
            updateState {
                copy(
                    paymentPolicyLoading = false,
                    paymentMethods = fallback,
                    selectedPaymentMethod = fallback.first().code,
                )
            }
            return
        }
        // Methods load asynchronously. paymentPolicyLoading stays true until openPaymentMethods or
        // paymentPolicyFailed clears it.
        launch { openPaymentMethods(repo) }
    }

    /**
     * Loads the policy and resolves it for balance, direct Alipay and Yike Alipay, or uses built-in
     * methods when the scene is unconfigured, then expands any Yike entry into its channels. A
     * failure to load or resolve the policy stops the flow through paymentPolicyFailed.
     */
    private suspend fun openPaymentMethods(sceneRepository: PaymentSceneRepository) {
        val policyResult = sceneRepository.getPolicy()
        if (policyResult !is ApiResult.Success) {
            paymentPolicyFailed(policyResult.paymentMessage("支付方式加载失败"))
            return
        }
        // Exceptions from resolve are caught here, and their message is reported instead of being
        // thrown from the coroutine.
        val resolved = runCatching {
            // Resolution is requested for the MALL scene and limited to these three codes. Any
            // other channel comes only from the expansion step below.
            policyResult.data.resolve(
                PaymentSceneKey.MALL,
                setOf(PaymentMethodCode.BALANCE, PaymentMethodCode.ALIPAY_DIRECT, PaymentMethodCode.YIKE_ALIPAY),
            )
        }.getOrElse {
            paymentPolicyFailed(it.message.orEmpty())
            return
        }
        // Built-in methods when the scene has no configured policy.
        val methods = if (resolved.configured) resolved.methods else listOf(
            orderPaymentMethod(PaymentMethodCode.ALIPAY_DIRECT, "支付宝支付", true),
            orderPaymentMethod(PaymentMethodCode.YIKE_ALIPAY, "在线支付", false),
            orderPaymentMethod(PaymentMethodCode.BALANCE, "余额支付", false),
        )
        val availableMethods = if (methods.any { it.code == PaymentMethodCode.YIKE_ALIPAY }) {
            // A missing repository or a failed projection call gives null, which is still passed
            // to the expansion.
            val yikeProjection = yikePaymentRepository?.getProjection()?.let { if (it is ApiResult.Success) it.data else null }
            methods.expandAvailableYikeChannels(PaymentSceneKey.MALL, yikeProjection)
        } else methods
        // The method flagged default is preselected, or else the first one. An empty list selects
        // nothing and reports a hint instead.
        updateState {
            copy(
                paymentPolicyLoading = false,
                paymentMethods = availableMethods,
                selectedPaymentMethod = availableMethods.firstOrNull { method -> method.isDefault }?.code ?: availableMethods.firstOrNull()?.code,
                paymentPolicyError = if (availableMethods.isEmpty()) "当前暂无可用支付方式" else null,
            )
        }
    }

    /** 支付方式加载失败时清空可选方式并阻断支付。 */
    private fun paymentPolicyFailed(message: String) {
        // The raw message passes through toSafeUserMessage with a fallback, and the same safe text
        // goes to both state and effect.
        val safeMessage = message.toSafeUserMessage("支付方式加载失败，请重试")
        // With methods and selection cleared, confirmSelectedPayment falls into its else branch
        // and shows this stored error.
        updateState {
            copy(
                paymentPolicyLoading = false,
                paymentPolicyError = safeMessage,
                paymentMethods = emptyList(),
                selectedPaymentMethod = null,
            )
        }
        sendEffect(OrderEffect.ShowError(safeMessage))
    }

    /**
     * 用户点击「确认支付」后的支付分发入口。
     * - 支付宝直付：走 PayOrderUseCase。
     * - 云支付（支付宝/微信）：调起云支付收银台。
     * - 余额支付：先弹出支付密码验证。
     */
    private fun confirmSelectedPayment() {
        // Does nothing when no order is pending, for example after the selector was dismissed or a
        // direct or cashier payment has started.
        val orderNo = currentState.paymentOrderNo ?: return
        when (val selected = currentState.selectedPaymentMethod) {
            PaymentMethodCode.ALIPAY_DIRECT -> {
                // The direct and cashier paths clear paymentOrderNo before starting, which closes
                // the selector.
                updateState { copy(paymentOrderNo = null) }
                payOrderDirect(orderNo)
            }
            // Balance keeps paymentOrderNo, because onPayPasswordVerified reads it after the
            // dialog.
            PaymentMethodCode.BALANCE -> {
                // 余额支付需要密码验证，显示密码输入弹窗
                updateState { copy(showPayPassword = true) }
            }
            PaymentMethodCode.YIKE_ALIPAY, PaymentMethodCode.YIKE_WECHAT -> {
                // A code that cannot be mapped to a channel shows a prompt and leaves the selector
                // open with the order still pending.
                val channel = selected?.toYikePaymentMethodOrNull()
                if (channel == null) {
                    sendEffect(OrderEffect.ShowError("请选择支付方式"))
                } else {
                    updateState { copy(paymentOrderNo = null) }
                    payOrderYike(orderNo, channel)
                }
            }
            else -> {
                // Covers no selection or any other code. When a policy error is present, it
                // explains why nothing can be selected.
                val message = currentState.paymentPolicyError ?: "请选择支付方式"
                sendEffect(OrderEffect.ShowError(message))
            }
        }
    }

    /** 支付密码验证通过后执行余额支付。 */
    private fun onPayPasswordVerified() {
        // Acts only while the password dialog is shown and no payment is running, so a duplicate
        // submit after the dialog has closed does nothing.
        if (!currentState.showPayPassword || currentState.isPaying) return
        val orderNo = currentState.paymentOrderNo ?: return
        // The pending order and the dialog are cleared before paying, so each order number is used
        // for one request only.
        updateState { copy(paymentOrderNo = null, showPayPassword = false, payPasswordVerifying = false) }
        payOrderBalance(orderNo)
    }

    /** 余额支付：通过商城支付接口提交，支付密码已在此前验证。 */
    private fun payOrderBalance(orderNo: String) {
        // isPaying blocks a second concurrent balance request for as long as this one runs.
        if (currentState.isPaying) return
        updateState { copy(isPaying = true) }
        launch {
            val result = orderRepository.requestMallPayment(orderNo, 0, "yue", "weixinh5")
            when (result) {
                is ApiResult.Success -> {
                    updateState { copy(isPaying = false) }
                    sendEffect(OrderEffect.PaymentSuccess(orderNo))
                    // Reloads the open detail if there is one, and otherwise the list.
                    refreshPaidOrder(orderNo)
                }
                else -> paymentFailed(result.paymentMessage("余额支付失败"))
            }
        }
    }

    /** 支付宝直付：交由 PayOrderUseCase 执行，成功后刷新订单详情。 */
    private fun payOrderDirect(orderNo: String) {
        if (currentState.isPaying) return
        updateState { copy(isPaying = true, error = null) }
        launch {
            val result = payOrderUseCase(PayOrderUseCase.Params(orderNo))
            // isPaying is cleared for every outcome before the result is dispatched.
            updateState { copy(isPaying = false) }
            when (result) {
                is PayOrderResult.Success -> {
                    sendEffect(OrderEffect.PaymentSuccess(result.orderNo))
                    // 刷新订单详情以更新支付状态
                    loadDetail(result.orderNo)
                }
                is PayOrderResult.Cancelled -> sendEffect(OrderEffect.PaymentCancelled(orderNo))
                is PayOrderResult.Failure -> sendEffect(OrderEffect.ShowError(result.message))
                is PayOrderResult.Error -> sendEffect(OrderEffect.ShowError(result.message))
            }
        }
    }

    /** 调起云支付收银台。 */
    private fun payOrderYike(orderNo: String, method: YikePaymentMethod) {
        // A missing repository is reported before isPaying is set, so this path never leaves the
        // UI in a paying state.
        val yikeRepository = yikePaymentRepository
        if (yikeRepository == null) {
            sendEffect(OrderEffect.ShowError("在线支付暂不可用"))
            return
        }
        if (currentState.isPaying) return
        updateState { copy(isPaying = true) }
        launch {
            // Creates a business order for the MALL scene with the chosen channel. Its paymentNo
            // and checkoutToken are passed on to the cashier effect.
            val result = yikeRepository.createBusinessOrder(
                sceneKey = PaymentSceneKey.MALL,
                businessOrderNo = orderNo,
                paymentMethod = method,
            )
            if (result is ApiResult.Success) {
                // When fulfillment has already succeeded no cashier is needed, so success is
                // emitted before the paid order is reloaded.
                if (result.data.isFulfillmentSucceeded) {
                    updateState { copy(isPaying = false) }
                    sendEffect(OrderEffect.PaymentSuccess(orderNo))
                    refreshPaidOrder(orderNo)
                } else {
                    // 尚未履约：保存业务单并交由收银台继续支付
                    updateState {
                        // awaitingYikeCashierReturn arms the lifecycle collector, and
                        // pendingYikeOrder supplies the numbers that confirmYikePayment queries
                        // with.
                        copy(
                            isPaying = false,
                            paymentOrderNo = null,
                            pendingYikeOrder = result.data,
                            awaitingYikeCashierReturn = true,
                            yikeCashierWentBackground = false,
                        )
                    }
                    // The UI answers this effect with YikeCashierLaunchResult. If the launch
                    // failed, the order is checked at once instead of waiting for a foreground
                    // event.
                    sendEffect(
                        OrderEffect.LaunchYikeCashier(
                            method = method,
                            paymentNo = result.data.paymentNo,
                            checkoutToken = result.data.checkoutToken,
                        )
                    )
                }
            } else {
                // Every non-Success result ends here, not only Error.
                paymentFailed(result.paymentMessage("在线支付发起失败"))
            }
        }
    }

    /** 收银台未能打开时直接查单确认支付结果。 */
    private fun handleYikeCashierLaunch(opened: Boolean) {
        // A successful launch changes nothing here. The result is checked when the app returns to
        // the foreground.
        if (opened) return
        // Disarming the wait first stops the lifecycle collector from starting another query for
        // the same order.
        updateState {
            copy(
                awaitingYikeCashierReturn = false,
                yikeCashierWentBackground = false,
            )
        }
        confirmYikePayment(launchFailed = true)
    }

    /** 以服务端查单结果确认云支付结果并刷新订单状态。 */
    private fun confirmYikePayment(launchFailed: Boolean) {
        // Both guards report through paymentFailed, which also clears the cashier wait flags.
        val pendingOrder = currentState.pendingYikeOrder
        if (pendingOrder == null) {
            paymentFailed("支付订单信息缺失，请稍后查询")
            return
        }
        val yikeRepository = yikePaymentRepository
        if (yikeRepository == null) {
            paymentFailed("在线支付暂不可用")
            return
        }
        launch { confirmYikePaymentAttempts(launchFailed, yikeRepository, pendingOrder) }
    }

    /**
     * For example, with 3 attempts and 800 ms between them, a still-pending order is queried at
     * about 0, 0.8 and 1.6 seconds plus request time. The processing message is shown after that.
     */
    private suspend fun confirmYikePaymentAttempts(launchFailed: Boolean, repository: YikePaymentRepository, pending: YikeBusinessOrder) {
        // A failed cashier launch is checked once; otherwise the order is polled up to
        // YIKE_QUERY_ATTEMPTS times.
        val attempts = if (launchFailed) 1 else YIKE_QUERY_ATTEMPTS
        // A success, FAILED or MANUAL_REVIEW result ends the loop at once. Any other status, or an
        // error before the last polled attempt, moves on to the next attempt.
        repeat(attempts) { index ->
            when (val result = repository.queryBusinessOrder(pending.paymentNo, PaymentSceneKey.MALL, pending.businessOrderNo)) {
                is ApiResult.Success -> when {
                    // On success all pending payment state is cleared. The business order number
                    // from the response, not the locally stored one, drives the effect and the
                    // refresh.
                    result.data.isFulfillmentSucceeded -> {
                        updateState { copy(paymentOrderNo = null, pendingYikeOrder = null, awaitingYikeCashierReturn = false, yikeCashierWentBackground = false) }
                        sendEffect(OrderEffect.PaymentSuccess(result.data.businessOrderNo))
                        refreshPaidOrder(result.data.businessOrderNo)
                        return
                    }
                    // FAILED and MANUAL_REVIEW end polling at once, each with its own message.
                    // pendingYikeOrder is left in state.
                    result.data.fulfillmentStatus == "FAILED" -> { paymentFailed("支付履约失败，请联系客服处理"); return }
                    result.data.fulfillmentStatus == "MANUAL_REVIEW" -> { paymentFailed("支付已确认，订单处理中，请联系客服核对"); return }
                }
                is ApiResult.Error -> if (index == attempts - 1 && !launchFailed) { paymentFailed(result.message); return }
                else -> Unit
            }
            // Waits only between attempts, so a single check adds no delay.
            if (index + 1 < attempts) delay(YIKE_QUERY_INTERVAL_MS)
        }
        // Reached when no attempt settled the order, including an error on a failed-launch check.
        paymentFailed(if (launchFailed) "收银台打开失败，支付结果尚未确认" else "支付结果处理中，请在订单列表中查询")
    }

    /** 支付成功后刷新详情（详情页）或列表。 */
    private fun refreshPaidOrder(orderNo: String) {
        // Whether a detail is open decides whether the detail or the list is refreshed.
        if (currentState.currentOrder != null) {
            loadDetail(orderNo)
        } else {
            loadOrders()
        }
    }

    /**
     * Clears the paying and cashier-wait flags. pendingYikeOrder and paymentOrderNo are left as
     * they are.
     */
    private fun paymentFailed(message: String) {
        updateState {
            copy(
                isPaying = false,
                awaitingYikeCashierReturn = false,
                yikeCashierWentBackground = false,
            )
        }
        sendEffect(OrderEffect.ShowError(message))
    }

    // ═══════════════════════════════════════════════════════════
    // 取消
    // ═══════════════════════════════════════════════════════════

    private fun cancelOrder(id: Long, orderNo: String) {
        // Uses the shared isLoading flag, which the success branch or onFailure clears.
        updateState { copy(isLoading = true, error = null) }
        launch { cancelOrderInternal(id, orderNo) }
    }

    /**
     * Shared by the cancel event and by the expired-payment path in loadDetail. Success reloads
     * the detail, which then shows the server's new status.
     */
    private suspend fun cancelOrderInternal(id: Long, orderNo: String) {
        when (val result = orderRepository.cancelOrder(id)) {
            is ApiResult.Success -> {
                updateState { copy(isLoading = false, error = null) }
                loadDetail(orderNo)
            }
            is ApiResult.Error -> onFailure(result.message)
            is ApiResult.NetworkError -> onFailure(result.messageFor())
            else -> onFailure(GENERIC_ERROR)
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 物流
    // ═══════════════════════════════════════════════════════════

    private fun loadLogistics(orderNo: String) {
        // Captures the detail revision without bumping it. Logistics therefore belong to the
        // detail that requested them and are dropped after a close or a load of another order.
        val requestId = orderDetailRevision
        launch {
            val result = orderRepository.trackLogistics(orderNo)
            if (requestId != orderDetailRevision) return@launch
            when (result) {
                is ApiResult.Success -> {
                    updateState { copy(logistics = result.data) }
                }
                is ApiResult.Error -> {
                    // 物流查询失败不阻断页面，静默处理
                    updateState { copy(logistics = null) }
                }
                is ApiResult.NetworkError -> {
                    // Any failure clears logistics instead of keeping an earlier result.
                    updateState { copy(logistics = null) }
                }
                else -> {
                    updateState { copy(logistics = null) }
                }
            }
        }
    }

    private fun toggleLogisticsExpanded() {
        updateState { copy(logisticsExpanded = !logisticsExpanded) }
    }

    // ═══════════════════════════════════════════════════════════
    // 确认收货
    // ═══════════════════════════════════════════════════════════

    private fun confirmReceipt(id: Long, orderNo: String) {
        // Success emits ReceiptConfirmed before reloading, so the UI can react before the
        // refreshed detail arrives.
        updateState { copy(isLoading = true, error = null) }
        launch {
            when (val result = orderRepository.confirmReceipt(id)) {
                is ApiResult.Success -> {
                    updateState { copy(isLoading = false) }
                    sendEffect(OrderEffect.ReceiptConfirmed(orderNo))
                    loadDetail(orderNo)
                }
                is ApiResult.Error -> onFailure(result.message)
                is ApiResult.NetworkError -> onFailure(result.messageFor())
                else -> onFailure(GENERIC_ERROR)
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 售后
    // ═══════════════════════════════════════════════════════════

    private fun loadRefundReasons() {
        // There is no revision guard, so a successful result always replaces refundReasons.
        // Failures keep the existing list, and the reason can still be typed freely.
        launch {
            when (val result = orderRepository.getRefundReasons()) {
                is ApiResult.Success -> {
                    updateState { copy(refundReasons = result.data) }
                }
                is ApiResult.Error -> { /* 忽略，用户可直接输入 */ }
                is ApiResult.NetworkError -> { /* 忽略 */ }
                else -> { /* 忽略 */ }
            }
        }
    }

    private fun selectRefundReason(index: Int) {
        // An out-of-range index is ignored. A valid index also copies the reason text, so the text
        // field and the selection stay in step.
        val reason = currentState.refundReasons.getOrNull(index) ?: return
        updateState {
            copy(
                selectedRefundReason = index,
                refundReason = reason,
            )
        }
    }

    private fun updateRefundReason(text: String) {
        // Typing clears the selected index, because the text may no longer match a preset reason.
        updateState { copy(refundReason = text, selectedRefundReason = -1) }
    }

    private fun showRefundForm(show: Boolean) {
        updateState { copy(showRefundForm = show) }
        // Reasons are fetched only when the form opens with an empty list. After a fetch that
        // returned items, later openings reuse them.
        if (show && currentState.refundReasons.isEmpty()) {
            loadRefundReasons()
        }
    }

    private fun submitRefund(orderId: String, reason: String, images: List<String>) {
        // Validation runs before any state change, so rejected input only shows a message.
        val validation = validateRefundInput(reason, images)
        if (validation != null) {
            sendEffect(OrderEffect.ShowError(validation))
            return
        }
        updateState { copy(refundSubmitting = true, error = null) }
        launch {
            when (val result = orderRepository.applyRefund(orderId, reason, images)) {
                is ApiResult.Success -> {
                    // A successful refund closes the form and clears the reason. canApplyAfterSale
                    // is not recomputed here.
                    updateState {
                        copy(
                            refundSubmitting = false,
                            showRefundForm = false,
                            refundReason = "",
                            selectedRefundReason = -1,
                        )
                    }
                    sendEffect(OrderEffect.RefundSuccess(orderId))
                }
                is ApiResult.Error -> {
                    updateState { copy(refundSubmitting = false) }
                    sendEffect(OrderEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { copy(refundSubmitting = false) }
                    sendEffect(OrderEffect.ShowError(result.messageFor()))
                }
                else -> {
                    updateState { copy(refundSubmitting = false) }
                    sendEffect(OrderEffect.ShowError(GENERIC_ERROR))
                }
            }
        }
    }

    /**
     * Shared failure path for detail, cancel and receipt actions. It resets isLoading, isPaying
     * and refundSubmitting together, whichever action failed.
     */
    private fun onFailure(message: String) {
        updateState { copy(isLoading = false, isPaying = false, error = message, refundSubmitting = false) }
        sendEffect(OrderEffect.ShowError(message))
    }

    /**
     * Maps each NetworkErrorType to a fixed message. The when has no else branch, so a new type
     * value needs its own branch before this compiles.
     */
    private fun ApiResult.NetworkError.messageFor(): String = when (type) {
        NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
        NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
        NetworkErrorType.UNKNOWN -> GENERIC_ERROR
    }

    /**
     * Single clock source for the payment-expiry check in loadDetail.
     */
    private fun nowMs(): Long = currentTimeMillis()

    companion object {
        // Items per list request. Pages are numbered from 1.
        const val PAGE_SIZE = 20
        const val GENERIC_ERROR = "订单操作失败，请稍后重试"
        const val PAYMENT_EXPIRED_MSG = "支付已超时，请重新下单"
        // Number of server queries after a normal cashier return. A failed launch uses a single
        // query instead.
        const val YIKE_QUERY_ATTEMPTS = 3
        const val YIKE_QUERY_INTERVAL_MS = 800L

        // Returns the message of the first failing rule, or null when the refund may be submitted.
        // A reason of length 500 passes and 501 fails; up to 5 images pass and 6 fail; an empty
        // image list is allowed.
        fun validateRefundInput(reason: String, images: List<String>): String? {
            if (reason.isBlank()) return "请填写退款原因"
            if (reason.length > 500) return "退款原因不能超过 500 字"
            if (images.isNotEmpty() && images.size > 5) return "凭证图片最多上传 5 张"
            return null
        }
    }
}
