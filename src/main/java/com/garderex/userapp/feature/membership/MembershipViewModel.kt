/*
 * Drives the SVIP membership screen on top of the shared MVI base: `handleEvent` turns UI events
 * into state updates and one-off effects, and most work runs in launched coroutines that read
 * `currentState` and write back through `updateState`. Membership status reaches the state two
 * ways: a long-lived collector of `fetchSvipStatusUseCase.observe()` and `resync`, which fetches
 * the profile and then triggers a status fetch. Payment has a direct Alipay path that polls the
 * order result, and a cashier path that creates a business order, asks the UI to launch the
 * cashier, and confirms the order when the app returns to the foreground. `isPaying`,
 * `awaitingYikeCashierReturn` and `pendingYikeOrder` carry a payment across these steps. Each nullable
 * repository turns its feature off: its loader returns early, or the payment path reports that
 * payment is unavailable.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.Membership
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.VipLevelBenefit
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.isActiveAt
import com.garderex.userapp.domain.repository.BeiMallRepository
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.SvipPurchaseRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.VipLevelRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.domain.usecase.FetchSvipStatusUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * Membership validity is checked against the injected `now` clock. Tests can pass a fixed value so
 * that `isActiveAt` gives a repeatable result.
 */
class MembershipViewModel(
    private val fetchSvipStatusUseCase: FetchSvipStatusUseCase,
    private val userRepository: UserRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val now: () -> Long = {
        // 边界：会员有效期以当前设备时间判断
        System.currentTimeMillis()
    },
    // 边界：SVIP 支付链路允许空依赖，缺失时对应功能跳过或提示不可用
    private val svipPurchaseRepository: SvipPurchaseRepository? = null,
    private val alipayPayment: AlipayPayment? = null,
    private val paymentSceneRepository: PaymentSceneRepository? = null,
    private val yikePaymentRepository: YikePaymentRepository? = null,
    // 边界：空依赖时不请求远程配置
    private val vipLevelRepository: VipLevelRepository? = null,
    private val settingsRepository: SettingsRepository? = null,
    private val lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state,
    private val beiMallRepository: BeiMallRepository? = null
) : MviViewModel<MembershipState, MembershipEvent, MembershipEffect>(
    initialState = MembershipState(),
    dispatchers = dispatchers
) {
    // Holds the single membership collector so that a repeated Load replaces it instead of
    // stacking a second collector.
    private var observeJob: Job? = null
    // Holds the agreement fetch. It is cancelled only when the agreement type changes, so
    // reopening the same type leaves an in-flight request running.
    private var agreementJob: Job? = null

    // The lifecycle collector runs for the ViewModel's whole life. It confirms the pending cashier
    // order each time the app reports FOREGROUND while a confirmation is outstanding.
    init {
        launch {
            // 回到前台时查询收银台订单的支付结果
            lifecycleState.collect(AppLifecycleCollector(this@MembershipViewModel))
        }
    }

    override fun handleEvent(event: MembershipEvent) {
        when (event) {
            MembershipEvent.Load -> onLoad()
            MembershipEvent.Refresh -> onRefresh()
            MembershipEvent.OpenRenew -> updateState { it.copy(showRenewPage = true) }
            MembershipEvent.CloseRenew -> updateState {
                // Closing the renew sheet also hides the agreement and payment sheets layered on
                // top of it.
                it.copy(showRenewPage = false, showAgreement = false, showPaymentSheet = false)
            }
            MembershipEvent.OpenAgreement -> openAgreement(MembershipAgreementType.SERVICE)
            MembershipEvent.OpenBenefitsAgreement -> openAgreement(MembershipAgreementType.BENEFITS)
            // 边界：重试复用当前协议类型
            MembershipEvent.RetryAgreement -> openAgreement(currentState.agreementType)
            MembershipEvent.CloseAgreement -> updateState { it.copy(showAgreement = false) }
            MembershipEvent.OpenPayment -> {
                // An empty method list keeps the sheet closed. The user sees the policy error from
                // the last load, or a generic "no method" message.
                if (currentState.paymentMethods.isEmpty()) {
                    sendEffect(MembershipEffect.ShowError(currentState.paymentPolicyError ?: "当前暂无可用支付方式"))
                } else {
                    updateState { it.copy(showPaymentSheet = true) }
                }
            }
            MembershipEvent.ClosePayment -> updateState { it.copy(showPaymentSheet = false) }
            is MembershipEvent.SelectPaymentMethod -> {
                // A method that the loaded policy did not offer is ignored, so `paymentMethod`
                // always stays one of the offered methods once a non-empty list has loaded.
                if (event.method in currentState.paymentMethods) {
                    updateState { it.copy(paymentMethod = event.method) }
                }
            }
            MembershipEvent.ConfirmPayment -> confirmPayment()
            is MembershipEvent.YikeCashierLaunchResult -> handleYikeCashierLaunch(event.opened)
        }
    }

    // Switching type wipes the cached text and loading flag, so the fetch below always runs for
    // the new type. Reopening the same type reuses what is already there.
    private fun openAgreement(type: MembershipAgreementType) {
        if (currentState.agreementType != type) {
            // 边界：协议类型切换时取消旧请求并清空正文
            agreementJob?.cancel()
            updateState {
                it.copy(
                    agreementType = type,
                    agreementContent = "",
                    agreementError = null,
                    agreementLoading = false
                )
            }
        }
        updateState { it.copy(showAgreement = true) }

        // For example, opening SERVICE a second time after success returns here with no request.
        // After an error, the content is blank and loading is false, so Retry fetches again.
        if (currentState.agreementContent.isNotBlank() || currentState.agreementLoading) return
        // Without a settings repository, the sheet shows the type's unavailable message and no
        // request is made.
        val repository = settingsRepository ?: run {
            updateState { it.copy(agreementError = type.unavailableMessage) }
            return
        }
        updateState { it.copy(agreementLoading = true, agreementError = null) }
        // The whole config is fetched and the field is chosen by the `type` captured when this
        // call started, not by the current state.
        agreementJob = launch {
            when (val result = repository.getAgreement(type.code)) {
                is ApiResult.Success -> {
                    // 边界：成功但正文为空时按不可用处理
                    val content = result.data.content.trim()
                    if (content.isBlank()) {
                        updateState {
                            it.copy(agreementLoading = false, agreementError = type.unavailableMessage)
                        }
                    } else {
                        updateState {
                            it.copy(
                                agreementLoading = false,
                                agreementContent = content,
                                agreementError = null
                            )
                        }
                    }
                }
                is ApiResult.Error -> updateState {
                    // A server error with a blank message falls back to the type's generic
                    // load-failed text.
                    it.copy(agreementLoading = false, agreementError = result.message.ifBlank { type.loadFailedMessage })
                }
                is ApiResult.NetworkError, is ApiResult.Exception -> updateState {
                    it.copy(agreementLoading = false, agreementError = type.loadFailedMessage)
                }
            }
        }
    }

    // Observation starts first so that membership updates triggered by resync's status fetch have
    // a collector. The other loaders run as independent coroutines, and any order of completion is
    // accepted.
    private fun onLoad() {
        observeMembership()
        resync()
        loadAllVipLevelBenefits()
        loadPurchasePrice()
        loadPaymentMethods()
        loadSignStatus()
    }

    // Without a scene repository nothing loads, and the payment list keeps whatever the state
    // already holds.
    private fun loadPaymentMethods() {
        val repository = paymentSceneRepository ?: return
        val yike = yikePaymentRepository
        updateState {
            it.copy(
                paymentPolicyLoading = true,
                paymentPolicyError = null
            )
        }
        // The policy of the SVIP scene is resolved, Yike channels expanded and the selection
        // kept when still offered (LoadPaymentMethods.kt).
        launch { loadPaymentMethods(repository, yike) }
    }

    // Clearing the method list makes a later OpenPayment show this same message instead of opening
    // an empty sheet.
    internal fun paymentPolicyFailed(message: String) {
        val fallback = message.ifBlank { "支付方式加载失败，请重试" }
        updateState { it.copy(paymentPolicyLoading = false, paymentPolicyError = fallback, paymentMethods = emptyList()) }
        sendEffect(MembershipEffect.ShowError(fallback))
    }

    // The previous price is passed as the fallback, so an unparseable or non-positive server price
    // leaves the displayed price unchanged.
    private fun loadPurchasePrice() {
        val repository = svipPurchaseRepository ?: return
        // 边界：价格加载失败时保留当前价格
        launch { loadPurchasePrice(repository) }
    }

    // `isPaying` is set before the coroutine starts. Each exit clears it: the Alipay cancel
    // branch, `finishPaymentWithError`, `completeYikePayment`, or the success branch of
    // `confirmAlipayOrder`.
    private fun confirmPayment() {
        // 边界：支付进行中忽略重复确认
        if (currentState.isPaying) return
        val repository = svipPurchaseRepository
        // Payment also refuses a selection that is absent from the loaded list, which covers the
        // case where the policy failed or came back empty.
        if (repository == null || currentState.paymentMethod !in currentState.paymentMethods) {
            sendEffect(MembershipEffect.ShowError("支付能力暂不可用，请稍后重试"))
            return
        }
        updateState { it.copy(isPaying = true) }
        launch {
            // The method is read when the coroutine runs, and the order is created with the price
            // held in state at that moment.
            when (currentState.paymentMethod) {
                MembershipPaymentMethod.ALIPAY -> {
                    val alipay = alipayPayment ?: run {
                        finishPaymentWithError("支付能力暂不可用，请稍后重试")
                        return@launch
                    }
                    when (val order = repository.createAlipayOrder(currentState.purchasePrice)) {
                        is ApiResult.Success -> when (val result = alipay.pay(order.data.alipayRequest)) {
                            // 边界：支付宝返回成功或处理中时，以订单查询结果为准。
                            AlipayResult.Success, AlipayResult.Processing -> confirmAlipayOrder(repository, order.data.orderNo)
                            AlipayResult.Cancelled -> {
                                updateState { it.copy(isPaying = false) }
                                sendEffect(MembershipEffect.ShowMessage("已取消支付"))
                            }
                            is AlipayResult.Failure -> finishPaymentWithError(result.message.ifBlank { "支付失败，请重试" })
                        }
                        is ApiResult.Error -> finishPaymentWithError(order.message.ifBlank { "创建支付订单失败" })
                        is ApiResult.NetworkError -> finishPaymentWithError(messageFor(order))
                        is ApiResult.Exception -> finishPaymentWithError(GENERIC_ERROR)
                    }
                }
                MembershipPaymentMethod.YIKE_ALIPAY -> startYikePayment(repository, YikePaymentMethod.ALIPAY)
                MembershipPaymentMethod.YIKE_WECHAT -> startYikePayment(repository, YikePaymentMethod.WECHAT)
            }
        }
    }

    // Two orders are created in sequence: a membership order on the purchase repository tagged
    // "yike", then a business order on the payment repository that references that order's number.
    private suspend fun startYikePayment(
        repository: SvipPurchaseRepository,
        method: YikePaymentMethod
    ) {
        val yike = yikePaymentRepository ?: run {
            finishPaymentWithError("在线支付能力暂不可用")
            return
        }
        val order = when (val result = repository.createOrder(currentState.purchasePrice, "yike")) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> {
                finishPaymentWithError(result.message.ifBlank { "创建会员订单失败" })
                return
            }
            is ApiResult.NetworkError -> {
                finishPaymentWithError(messageFor(result))
                return
            }
            is ApiResult.Exception -> {
                finishPaymentWithError(GENERIC_ERROR)
                return
            }
        }
        when (val result = yike.createBusinessOrder(PaymentSceneKey.SVIP_RECHARGE, order.orderNo, method)) {
            is ApiResult.Success -> {
                // A business order that is already fulfilled needs no cashier, so the purchase
                // completes at once.
                if (result.data.isFulfillmentSucceeded) {
                    completeYikePayment()
                } else {
                    // 边界：未履约时记录待确认订单并拉起收银台
                    updateState {
                        it.copy(
                            pendingYikeOrder = result.data,
                            awaitingYikeCashierReturn = true,
                            yikeCashierWentBackground = false
                        )
                    }
                    // The UI launches the cashier with these values and reports back through
                    // YikeCashierLaunchResult. `isPaying` stays true until confirmation finishes.
                    sendEffect(MembershipEffect.LaunchYikeCashier(method, result.data.paymentNo, result.data.checkoutToken))
                }
            }
            is ApiResult.Error -> finishPaymentWithError(result.message.ifBlank { "在线支付发起失败，请稍后重试" })
            is ApiResult.NetworkError, is ApiResult.Exception -> finishPaymentWithError("在线支付发起失败，请稍后重试")
        }
    }

    // A successful launch does nothing here, because the foreground collector confirms the order
    // later. On a failed launch, the confirming flag is cleared first so that the collector cannot
    // start a second query alongside this one.
    private fun handleYikeCashierLaunch(opened: Boolean) {
        if (!opened) {
            updateState { it.copy(awaitingYikeCashierReturn = false, yikeCashierWentBackground = false) }
            // The order is still queried once in case it was paid despite the failed launch. Any
            // result that is not fulfilled then ends the payment with an error.
            confirmYikePayment(launchFailed = true)
        }
    }

    // Every outcome is summarised here. Fulfilled completes the payment. With launchFailed, any
    // other result ends with an error. Otherwise the flag stays set and the query repeats on the
    // next return to the foreground.
    internal fun confirmYikePayment(launchFailed: Boolean) {
        // No pending order means nothing can be confirmed, so the payment state is reset and the
        // user is told to refresh.
        val order = currentState.pendingYikeOrder ?: run {
            finishPaymentWithError("支付订单信息缺失，请稍后刷新会员状态")
            return
        }
        val yike = yikePaymentRepository ?: run {
            finishPaymentWithError("在线支付能力暂不可用")
            return
        }
        launch { confirmYikePaymentAttempts(launchFailed, this@MembershipViewModel, yike, order) }
    }

    // Clears every piece of cashier state, including the pending order, so later foreground events
    // trigger no further queries. It then reloads membership.
    internal fun completeYikePayment() {
        updateState {
            it.copy(
                showPaymentSheet = false,
                isPaying = false,
                awaitingYikeCashierReturn = false,
                yikeCashierWentBackground = false,
                pendingYikeOrder = null
            )
        }
        sendEffect(MembershipEffect.ShowMessage("支付成功，正在刷新会员状态"))
        resync()
    }

    // Resets the payment flags but keeps the payment sheet open and leaves `pendingYikeOrder` as
    // it was. A later cashier payment overwrites that order.
    internal fun finishPaymentWithError(message: String) {
        updateState { it.copy(isPaying = false, awaitingYikeCashierReturn = false, yikeCashierWentBackground = false) }
        sendEffect(MembershipEffect.ShowError(message))
    }

    // Polls up to ALIPAY_QUERY_ATTEMPTS times, waiting ALIPAY_QUERY_INTERVAL_MS before every
    // attempt except the first. With 3 attempts at 800 ms, that adds about 1.6 s of waiting on top
    // of the requests.
    private suspend fun confirmAlipayOrder(repository: SvipPurchaseRepository, orderNo: String) {
        if (orderNo.isBlank()) {
            finishPaymentWithError("支付订单号缺失，请稍后在会员中心刷新")
            return
        }
        repeat(ALIPAY_QUERY_ATTEMPTS) { attempt ->
            if (attempt > 0) delay(ALIPAY_QUERY_INTERVAL_MS)
            // A successful query that returns false means the order is not paid yet, and polling
            // continues.
            when (val result = repository.queryAlipayResult(orderNo)) {
                is ApiResult.Success -> if (result.data) {
                    updateState { it.copy(showPaymentSheet = false, isPaying = false) }
                    sendEffect(MembershipEffect.ShowMessage("支付成功，正在刷新会员状态"))
                    resync()
                    return
                }
                is ApiResult.Error -> if (attempt == ALIPAY_QUERY_ATTEMPTS - 1) {
                    finishPaymentWithError(result.message.ifBlank { "支付结果尚未确认" })
                    return
                }
                // 边界：网络错误不立即失败，继续轮询。
                is ApiResult.NetworkError, is ApiResult.Exception -> Unit
            }
        }
        // Reached when all attempts ran without a paid result and without an error on the last
        // attempt, for example three network errors in a row.
        finishPaymentWithError("支付结果尚未确认，请稍后刷新会员状态")
    }

    // Strips surrounding spaces and one leading currency sign of each form. For example, " ¥30.00
    // " becomes "30", "29.9" stays "29.9", and "0" or "-5" return the fallback.
    internal fun normalizePrice(raw: String, fallback: String): String {
        val text = raw.trim().removePrefix("¥").removePrefix("￥")
        val price = text.toDoubleOrNull()
        // 边界：无法解析或非正数时使用兜底价格；整数价格去掉小数部分。
        return if (price == null || !(price > 0)) fallback else {
            // Whole numbers go through Long and drop the decimal part. Fractional values return
            // the trimmed text unchanged rather than a reformatted double.
            if (price % 1.0 == 0.0) price.toLong().toString() else text
        }
    }

    // A refresh reloads membership, levels and sign-in only. Price and payment methods keep their
    // loaded values, and the existing collector is reused.
    private fun onRefresh() {
        resync()
        loadAllVipLevelBenefits()
        loadSignStatus()
    }

    // 边界：未注入时跳过。
    private fun loadSignStatus() {
        // `hasSignInfo` becomes true only on a successful load, and failures leave the earlier
        // sign values in place.
        val repository = beiMallRepository ?: return

        launch { loadSignStatus(repository) }
    }

    private fun loadAllVipLevelBenefits() {
        val repository = vipLevelRepository ?: return

        // The error is cleared when loading starts, so a retry hides the previous failure while it
        // runs.
        updateState { it.copy(isVipLevelBenefitsLoading = true, vipLevelBenefitsError = null) }
        launch { fetchAllVipLevelBenefits(repository, this@MembershipViewModel) }
    }

    // Fetches the benefits tied to this user's id. It is started only after a successful profile
    // load.
    private fun loadCurrentVipBenefit(userId: Long) {
        val repository = vipLevelRepository ?: return
        // 边界：当前等级权益加载失败时忽略。
        launch { fetchCurrentVipBenefit(repository, userId, this@MembershipViewModel) }
    }

    // A failed load also empties the level list, so stale levels are not shown next to the error.
    internal fun finishVipLevelBenefitsLoad(message: String) {
        updateState {
            it.copy(
                vipLevelBenefits = emptyList(),
                isVipLevelBenefitsLoading = false,
                vipLevelBenefitsError = message.ifBlank { "等级权益加载失败，请重试" }
            )
        }
    }

    // Every emission, including null, goes through `reduceWithMembership`, so
    // `hasActiveMembership` and `isExpiredMembership` are recomputed together.
    private fun observeMembership() {
        observeJob?.cancel()
        observeJob = launch {
            // 边界：会员数据变化统一经 reducer 合并
            fetchSvipStatusUseCase.observe().collect(MembershipStateCollector(this@MembershipViewModel))
        }
    }

    // A call made while a resync is already in flight is skipped rather than queued. For example,
    // a `completeYikePayment` during the Load resync reuses the running one.
    private fun resync() {
        if (currentState.isLoading) return
        updateState { it.copy(isLoading = true, error = null) }
        launch {
            // The profile is fetched before the status. Its error message, if any, is kept and
            // takes precedence over the status error.
            val profileError = when (val profile = userRepository.getProfile()) {
                is ApiResult.Success -> {
                    updateState {
                        it.copy(
                            user = profile.data,
                            isActive = profile.data.isSvip || it
                                .membership
                                ?.isActiveAt(now()) == true
                        )
                    }
                    // 边界：资料刷新成功后加载当前等级权益。
                    loadCurrentVipBenefit(profile.data.id)
                    null
                }
                is ApiResult.Error -> messageForError(profile)
                is ApiResult.NetworkError -> messageFor(profile)
                is ApiResult.Exception -> GENERIC_ERROR
            }
            // If the status fetch succeeds, a profile failure above is not shown and loading
            // simply ends.
            when (val result = fetchSvipStatusUseCase()) {
                is ApiResult.Success -> updateState {
                    it.copy(isLoading = false, error = null)
                }
                is ApiResult.Error -> finishWithOptionalMembershipError(
                    profileError ?: messageForError(result)
                )
                is ApiResult.NetworkError -> finishWithOptionalMembershipError(
                    profileError ?: messageFor(result)
                )
                is ApiResult.Exception -> finishWithOptionalMembershipError(profileError ?: GENERIC_ERROR)
            }
        }
    }

    companion object {
        /**
         * The fallback message for blank server errors and unknown network errors.
         */
        const val GENERIC_ERROR = "刷新失败，请稍后重试"
        private const val ALIPAY_QUERY_ATTEMPTS = 3
        private const val ALIPAY_QUERY_INTERVAL_MS = 800L
    }

    // A member counts as active when the user is SVIP or the membership is active at the current
    // clock time. Expiry is taken from the membership's `isStale` flag, not from the clock.
    internal fun MembershipState.reduceWithMembership(
        membership: Membership?
    ): MembershipState {
        return copy(
            membership = membership,
            // 边界：用户为 SVIP 或会员在有效期内即视为有效会员
            isActive = user?.isSvip == true || membership?.isActiveAt(now()) == true,
            isStale = membership?.isStale == true
        )
    }

    // 边界：已有用户资料时静默结束加载，不提示错误。
    private fun finishWithOptionalMembershipError(message: String) {
        // A user from this load or an earlier one is enough to end loading silently. The error is
        // shown only when no profile has ever loaded.
        if (currentState.user != null) {
            updateState { it.copy(isLoading = false, error = null) }
        } else {
            failKeepingCache(message)
        }
    }

    // 边界：保留已有数据，仅记录并提示错误
    private fun failKeepingCache(message: String) {
        updateState { it.copy(isLoading = false, error = message) }
        sendEffect(MembershipEffect.ShowError(message))
    }

    private fun messageForError(error: ApiResult.Error): String {
        return error.message.ifBlank { GENERIC_ERROR }
    }

    // Maps each network failure kind to a fixed message. UNKNOWN shares the generic refresh text.
    internal fun messageFor(error: ApiResult.NetworkError): String =
        when (error.type) {
            NetworkErrorType.TIMEOUT ->
                "网络连接超时，请稍后重试"
            NetworkErrorType.NO_CONNECTION ->
                "网络不可用，请检查网络连接后重试"
            NetworkErrorType.SERVER_ERROR ->
                "服务器繁忙，请稍后重试"
            NetworkErrorType.UNKNOWN ->
                GENERIC_ERROR
        }

    // Only the membership collector is cancelled and released here.
    override fun onCleared() {
        super.onCleared()
        observeJob?.cancel()
        observeJob = null
    }
}

/*
 * Membership helpers that pick an agreement error message, clean VIP level benefits and group them
 * for display, and build or map payment-method policies. Grouping always normalizes first and goes
 * ahead only when levels run from 1 with no gaps.
 */
// Number of groups the VIP level benefits are split into.
private const val VIP_LEVEL_GROUP_COUNT = 5

// Uses the trimmed message unless it is blank or the generic success text.
fun membershipAgreementErrorMessage(
    message: String,
    fallback: String = MembershipAgreementType.SERVICE.unavailableMessage,
): String = message.trim()
    .takeUnless { it.isBlank() || it == "\u64cd\u4f5c\u6210\u529f" }
    ?: fallback

/**
 * Drops levels below 1, keeps the first entry for each repeated level, then sorts by level, lowest
 * first.
 */
fun normalizeVipLevelBenefits(items: List<VipLevelBenefit>): List<VipLevelBenefit> =
    items
        .filter { it.level >= 1 }
        .distinctBy { it.level }
        .sortedBy { it.level }

fun vipLevelBenefitGroups(items: List<VipLevelBenefit>): List<List<VipLevelBenefit>> {
    val normalized = normalizeVipLevelBenefits(items)
    // A gap or a missing level 1 yields no groups. Passing this check means last().level equals
    // the list size, which keeps the subList bounds below valid.
    if (!normalized.hasContiguousLevelsStartingAtOne()) {
        return emptyList()
    }
    // For levels 1..12, groupSize is 2: four groups of two levels each, then levels 9..12 in the
    // last group.
    val groupSize = normalized.last().level / VIP_LEVEL_GROUP_COUNT
    // Fewer than five levels gives 0, so all levels go in one group.
    if (groupSize == 0) {
        return listOf(normalized)
    }
    // The last group takes every remaining level.
    return buildList {
        repeat(VIP_LEVEL_GROUP_COUNT - 1) { index ->
            val start = index * groupSize
            add(normalized.subList(start, start + groupSize))
        }
        add(normalized.subList(groupSize * (VIP_LEVEL_GROUP_COUNT - 1), normalized.size))
    }
}

internal fun List<VipLevelBenefit>.hasContiguousLevelsStartingAtOne(): Boolean =
    isNotEmpty() && indices.all { index -> this[index].level == index + 1 }

/**
 * Only the code, name and default flag vary. Availability is always AVAILABLE, and the other
 * arguments are fixed.
 */
internal fun membershipPolicy(
    code: PaymentMethodCode,
    displayName: String,
    isDefault: Boolean,
): PaymentMethodPolicy = PaymentMethodPolicy(
    code,
    displayName,
    PaymentMethodAvailability.AVAILABLE,
    true,
    isDefault,
    null,
    null,
    null,
)

/**
 * Any code other than these three returns null.
 */
internal fun PaymentMethodCode.toMembershipPaymentMethod(): MembershipPaymentMethod? = when (this) {
    PaymentMethodCode.ALIPAY_DIRECT -> MembershipPaymentMethod.ALIPAY
    PaymentMethodCode.YIKE_ALIPAY -> MembershipPaymentMethod.YIKE_ALIPAY
    PaymentMethodCode.YIKE_WECHAT -> MembershipPaymentMethod.YIKE_WECHAT
    else -> null
}
