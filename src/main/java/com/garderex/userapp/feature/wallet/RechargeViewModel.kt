/*
 * Drives the two-step balance recharge: Load fetches the balance, the recharge configuration
 * (methods, receiving accounts, minimum, direct Alipay switch), the Yike fee rates and both
 * agreements. Transfer methods submit an order number and an uploaded voucher for review; direct
 * Alipay creates an app order (confirming a changed fee first) and queries its result after the
 * SDK returns; the Yike methods create a recharge order, open the cashier and poll the order when
 * the app comes back (pollYikeRechargeOrder). Third-party payments stay unconfirmed until the
 * server reports them paid.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.RechargeMethod
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.domain.usecase.SubmissionIdentity
import com.garderex.userapp.domain.usecase.checkSubmissionIdentity
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the recharge form, the loaded configuration and any pending third-party order in
 * RechargeState. It reports outcomes as RechargeEffect messages, navigation and payment launches.
 * isSubmitting stays true from Submit until an order completes, fails or its fee confirmation is
 * cancelled.
 */
class RechargeViewModel(
    private val repository: WalletRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository,
    private val imagePicker: ImagePicker,
    internal val yikePaymentRepository: YikePaymentRepository,
    lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<RechargeState, RechargeEvent, RechargeEffect>(RechargeState(), dispatchers) {

    init {
        // Returning from the Yike cashier (background, then foreground) confirms the recharge.
        launch { lifecycleState.collect(RechargeLifecycleCollector(this@RechargeViewModel)) }
    }

    /**
     * Most events are plain state edits. Load, PickVoucher and Submit start coroutines, and
     * ConfirmUpdatedFee, AlipayFinished and YikeCashierLaunchResult continue a submit already in
     * progress.
     */
    override fun handleEvent(event: RechargeEvent) {
        when (event) {
            RechargeEvent.Load -> load()
            is RechargeEvent.SelectMethod -> updateState {
                // Changing the method reselects the first account of that method's list. A method
                // with no accounts leaves selectedAccount null.
                copy(method = event.method, selectedAccount = accountsOf(event.method).firstOrNull())
            }
            is RechargeEvent.SelectAccount -> updateState { copy(selectedAccount = event.account) }
            is RechargeEvent.AmountChanged -> updateState { copy(amount = event.value.trim()) }
            is RechargeEvent.OrderNoChanged -> updateState { copy(orderNo = event.value.trim()) }
            RechargeEvent.PickVoucher -> pickVoucher()
            RechargeEvent.RemoveVoucher -> updateState { copy(voucherUrl = "") }
            RechargeEvent.OpenAgreement -> updateState { copy(showAgreement = true) }
            RechargeEvent.ConfirmAgreement -> updateState { copy(showAgreement = false, agreed = true) }
            RechargeEvent.DismissAgreement -> updateState { copy(showAgreement = false) }
            RechargeEvent.OpenAntiFraudAgreement -> updateState { copy(showAntiFraudAgreement = true) }
            RechargeEvent.ConfirmAntiFraudAgreement -> updateState { copy(showAntiFraudAgreement = false, antiFraudAgreed = true) }
            RechargeEvent.DismissAntiFraudAgreement -> updateState { copy(showAntiFraudAgreement = false) }
            // One checkbox stands for both agreements.
            RechargeEvent.ToggleAgreement -> updateState {
                // next is the opposite of "both agreed". If only one agreement was confirmed
                // (true, false), a tap sets both to true rather than flipping each.
                val next = !(agreed && antiFraudAgreed)
                copy(agreed = next, antiFraudAgreed = next)
            }
            RechargeEvent.NextStep -> {
                // Step 1 is reached only after the same method check that submit runs first.
                val error = currentState.methodSelectionError()
                if (error != null) sendEffect(RechargeEffect.ShowMessage(error)) else updateState { copy(step = 1) }
            }
            RechargeEvent.PreviousStep -> updateState { copy(step = 0) }
            RechargeEvent.Submit -> submit()
            // Acts only while an order is waiting for fee confirmation. The order moves to
            // pendingDirectOrder and Alipay opens, with isSubmitting still true.
            RechargeEvent.ConfirmUpdatedFee -> currentState.feeConfirmationOrder?.let { order ->
                updateState { copy(feeConfirmationOrder = null, pendingDirectOrder = order) }
                sendEffect(RechargeEffect.LaunchAlipay(order.alipayRequest, order.orderNo))
            }
            // Cancelling ends the submit but keeps directClientRequestId, so the next submit sends
            // the same request id.
            RechargeEvent.CancelUpdatedFee -> updateState { copy(feeConfirmationOrder = null, isSubmitting = false) }
            is RechargeEvent.AlipayFinished -> onAlipayFinished(event.result)
            is RechargeEvent.YikeCashierLaunchResult -> if (!event.opened) {
                updateState { copy(awaitingYikeCashierReturn = false) }
                confirmYikeRecharge(true)
            }
        }
    }

    /**
     * Only the two transfer methods have receiving accounts; all other methods get an empty list.
     */
    private fun RechargeState.accountsOf(method: RechargeMethod) = when (method) {
        RechargeMethod.ALIPAY_TRANSFER -> alipayAccounts
        RechargeMethod.BANK_TRANSFER -> bankAccounts
        else -> emptyList()
    }

    private fun load() {
        // Repeated Load events are ignored while one is running.
        if (currentState.isLoading) return
        updateState { copy(isLoading = true, error = null) }
        // Runs in order: balance, then configuration, then Yike fee rates, then both agreements.
        // Only a failed configuration stops the sequence, ending with isLoading false and isLoaded
        // unchanged. Failures in the other steps leave their fields unset, or blank for the
        // agreements.
        launch {
            (repository.getBalance() as? ApiResult.Success)?.let { balance ->
                updateState { copy(balanceYuan = balance.data.cashBalance.formatYuan()) }
            }
            when (val result = repository.getRechargeConfig()) {
                is ApiResult.Success -> {
                    val config = result.data
                    // The server default is used only if it is among the available methods.
                    // Otherwise the first available method is used, and failing that the current
                    // one. For example, default BANK_TRANSFER with available [ALIPAY_TRANSFER]
                    // gives ALIPAY_TRANSFER.
                    val method = config.defaultMethod?.takeIf { it in config.availableMethods }
                        ?: config.availableMethods.firstOrNull() ?: currentState.method
                    updateState {
                        copy(
                            availableMethods = config.availableMethods,
                            policyConfigured = config.policyConfigured,
                            alipayAccounts = config.alipayAccounts,
                            bankAccounts = config.bankAccounts,
                            minimumAmount = config.minimumAmount,
                            directAlipayEnabled = config.directAlipayEnabled,
                            directAlipayFeeRatePercent = config.directAlipayFeeRatePercent,
                            method = method,
                        ).let { it.copy(selectedAccount = it.accountsOf(method).firstOrNull()) }
                    }
                }
                else -> {
                    updateState { copy(isLoading = false, error = result.message("充值配置加载失败")) }
                    sendEffect(RechargeEffect.ShowMessage(result.message("充值配置加载失败")))
                    return@launch
                }
            }
            (yikePaymentRepository.getProjection() as? ApiResult.Success)?.data?.let { projection ->
                updateState {
                    copy(
                        yikeAlipayFeeRatePercent = projection.channel(PaymentSceneKey.BALANCE_RECHARGE, com.garderex.userapp.domain.model.YikePaymentMethod.ALIPAY)?.feeRatePercent,
                        yikeWechatFeeRatePercent = projection.channel(PaymentSceneKey.BALANCE_RECHARGE, com.garderex.userapp.domain.model.YikePaymentMethod.WECHAT)?.feeRatePercent,
                    )
                }
            }
            val agreement = (settingsRepository.getAgreement(RECHARGE_AGREEMENT) as? ApiResult.Success)?.data?.content.orEmpty()
            val antiFraud = (settingsRepository.getAgreement(ANTI_FRAUD_AGREEMENT) as? ApiResult.Success)?.data?.content.orEmpty()
            updateState { copy(agreementContent = agreement, antiFraudContent = antiFraud, isLoading = false, isLoaded = true) }
        }
    }

    private fun pickVoucher() {
        // No pick starts during an upload or a submit.
        if (currentState.isUploading || currentState.isSubmitting) return
        launch {
            // A cancelled pick returns before isUploading is set. A failed upload keeps the
            // earlier voucherUrl.
            val image = imagePicker.pickImage() ?: return@launch
            updateState { copy(isUploading = true) }
            when (val result = repository.uploadRechargeVoucher(image.bytes, image.fileName, image.mimeType)) {
                is ApiResult.Success -> updateState { copy(isUploading = false, voucherUrl = result.data) }
                else -> {
                    updateState { copy(isUploading = false) }
                    sendEffect(RechargeEffect.ShowMessage(result.message("凭证上传失败")))
                }
            }
        }
    }

    private fun submit() {
        // The state is read once, so the whole submit, including the method used for dispatch
        // below, works from this snapshot.
        val state = currentState
        if (state.isSubmitting) return
        // Checks run in this order: method selection, agreements, amount parsing, then the
        // minimum. All of them finish before isSubmitting is set, so a rejected submit never
        // disables the form.
        val message = state.methodSelectionError() ?: when {
            !state.hasAcceptedRechargeAgreements() -> "请先阅读并同意充值协议和反诈安全协议"
            else -> null
        }
        if (message != null) return sendEffect(RechargeEffect.ShowMessage(message))
        val amount = runCatching { Money.ofYuan(state.amount) }.getOrNull()
            ?: return sendEffect(RechargeEffect.ShowMessage("请输入正确的充值金额"))
        // The comparison uses whole fen, where 1 yuan is 100 fen. With a minimum of 100.00 yuan,
        // "99.99" gives 9999 < 10000 and is rejected.
        if (amount.fen < state.minimumAmount.fen) {
            return sendEffect(RechargeEffect.ShowMessage("充值金额不能低于${state.minimumAmount.formatYuan()}元"))
        }
        updateState { copy(isSubmitting = true) }
        launch {
            // The identity check runs after isSubmitting is set, so both failure branches must
            // reset it themselves.
            when (val identity = userRepository.checkSubmissionIdentity()) {
                SubmissionIdentity.Required -> {
                    updateState { copy(isSubmitting = false) }
                    return@launch sendEffect(RechargeEffect.RequireRealName)
                }
                is SubmissionIdentity.Unavailable -> {
                    updateState { copy(isSubmitting = false) }
                    return@launch sendEffect(RechargeEffect.ShowMessage(identity.message))
                }
                SubmissionIdentity.Verified -> Unit
            }
            when (state.method) {
                RechargeMethod.ALIPAY_TRANSFER, RechargeMethod.BANK_TRANSFER -> submitTransfer(amount)
                RechargeMethod.ALIPAY_DIRECT -> submitDirectAlipay(amount)
                RechargeMethod.YIKE_ALIPAY, RechargeMethod.YIKE_WECHAT -> submitYike(amount)
            }
        }
    }

    /**
     * Each missing field ends the submit through failYikeSubmit, which resets isSubmitting. Only
     * success clears the number, voucher and amount and returns to step 0.
     */
    private suspend fun submitTransfer(amount: Money) {
        val state = currentState
        if (state.orderNo.isBlank()) return failYikeSubmit("请填写转账订单号")
        if (state.voucherUrl.isBlank()) return failYikeSubmit("请上传转账凭证")
        val account = state.selectedAccount ?: return failYikeSubmit("请先选择充值对象")
        when (val result = repository.submitRechargeTransfer(state.method, amount, state.orderNo, state.voucherUrl, account)) {
            is ApiResult.Success -> {
                updateState { copy(isSubmitting = false, orderNo = "", voucherUrl = "", amount = "", step = 0) }
                sendEffect(RechargeEffect.ShowMessage("提交成功，请等待审核"))
                sendEffect(RechargeEffect.NavigateToRechargeRecords)
            }
            else -> failYikeSubmit(result.message("提交失败，请稍后重试"))
        }
    }

    private suspend fun submitDirectAlipay(amount: Money) {
        // The request id is kept until the order is settled, so a retried submit reuses it.
        val requestId = currentState.directClientRequestId.ifBlank { newClientRequestId("alipay") }
        // The id is stored before the request, so a failed or cancelled attempt leaves it in place
        // for the retry.
        updateState { copy(directClientRequestId = requestId) }
        when (val result = repository.createDirectAlipayRechargeOrder(requestId, amount)) {
            is ApiResult.Success -> {
                val order = result.data
                // A fee, or a pay amount that differs from the amount entered, needs the user's
                // consent. For example, entering 100.00 with payAmount 100.60 waits for
                // ConfirmUpdatedFee, while payAmount 100.00 with no fee opens Alipay at once.
                if (order.serviceFee.fen > 0 || order.payAmount.fen != amount.fen) {
                    // A fee changes what the user pays: ask before opening Alipay.
                    updateState { copy(feeConfirmationOrder = order) }
                } else {
                    updateState { copy(pendingDirectOrder = order) }
                    sendEffect(RechargeEffect.LaunchAlipay(order.alipayRequest, order.orderNo))
                }
            }
            else -> failYikeSubmit(result.message("支付宝下单失败，请稍后重试"))
        }
    }

    /**
     * Needs the order saved before Alipay opened. A cancel ends the submit without asking the
     * server, and any other SDK result is checked with a server query.
     */
    private fun onAlipayFinished(result: AlipayResult) {
        val order = currentState.pendingDirectOrder ?: return failYikeSubmit("支付订单信息缺失，请稍后查看余额")
        if (result is AlipayResult.Cancelled) return failYikeSubmit("支付已取消")
        launch {
            when (val paid = repository.queryDirectAlipayRechargeResult(order.orderNo)) {
                is ApiResult.Success -> if (paid.data) {
                    updateState { copy(pendingDirectOrder = null, directClientRequestId = "") }
                    completeYikeRecharge()
                } else {
                    failYikeSubmit("充值结果未确认，请稍后查看余额")
                }
                else -> failYikeSubmit(paid.message("充值结果查询失败，请稍后查看余额"))
            }
        }
    }

    private suspend fun submitYike(amount: Money) {
        // A method with no Yike mapping ends the submit. Otherwise the stored request id is
        // reused, as for direct Alipay.
        val method = currentState.method.toYikePaymentMethodOrNull() ?: return failYikeSubmit("当前暂无可用充值方式")
        val requestId = currentState.yikeClientRequestId.ifBlank { newClientRequestId("yike") }
        updateState { copy(yikeClientRequestId = requestId) }
        when (val result = yikePaymentRepository.createRechargeOrder(amount.fen, requestId, method)) {
            is ApiResult.Success -> {
                val order = result.data
                // yikeCashierWentBackground is reset so that only leaving the app after this
                // launch counts as a return from the cashier.
                updateState { copy(pendingYikeOrder = order, awaitingYikeCashierReturn = true, yikeCashierWentBackground = false) }
                sendEffect(RechargeEffect.LaunchYikeCashier(order.paymentMethod, order.paymentNo, order.checkoutToken))
            }
            else -> failYikeSubmit(result.message("在线支付发起失败，请稍后重试"))
        }
    }

    /** Queries the pending Yike recharge order after the cashier returned or failed to open. */
    fun confirmYikeRecharge(launchFailed: Boolean) {
        val order = currentState.pendingYikeOrder ?: return failYikeSubmit("支付订单信息缺失，请稍后查看余额")
        // Polling works from the order number captured now, not from state read later.
        launch { pollYikeRechargeOrder(launchFailed, order.rechargeOrderNo) }
    }

    /**
     * Ends a successful recharge for both direct Alipay and Yike. The balance is refreshed after
     * the navigation effects are sent, and a failed refresh is ignored.
     */
    internal fun completeYikeRecharge() {
        updateState {
            copy(isSubmitting = false, pendingYikeOrder = null, yikeClientRequestId = "", awaitingYikeCashierReturn = false, amount = "", step = 0)
        }
        sendEffect(RechargeEffect.ShowMessage("充值成功"))
        sendEffect(RechargeEffect.NavigateToRechargeRecords)
        launch {
            (repository.getBalance() as? ApiResult.Success)?.let { balance ->
                updateState { copy(balanceYuan = balance.data.cashBalance.formatYuan()) }
            }
        }
    }

    /** Ends a submit with a message; pending orders and request ids stay for a retry. */
    internal fun failYikeSubmit(message: String) {
        // Used for every submit failure, not only Yike. It leaves the step and the form fields as
        // they are.
        updateState { copy(isSubmitting = false, awaitingYikeCashierReturn = false) }
        sendEffect(RechargeEffect.ShowMessage(message))
    }

    /**
     * The id joins the prefix, the current millis in hex and a random unsigned 64-bit value in
     * hex. Its longest form is 16 + 16 + 1 + 16 = 49 characters for "alipay", so take(64) does not
     * cut it for these prefixes.
     */
    private fun newClientRequestId(prefix: String): String =
        "recharge_${prefix}_${System.currentTimeMillis().toString(16)}_${kotlin.random.Random.nextLong().toULong().toString(16)}".take(64)

    /**
     * A server error message is used unless it is blank. Any other result gets the caller's
     * fallback.
     */
    private fun ApiResult<*>.message(fallback: String): String = when (this) {
        is ApiResult.Error -> message.ifBlank { fallback }
        else -> fallback
    }

    /**
     * The keys passed to getAgreement for the two agreements shown on this page.
     */
    private companion object {
        const val RECHARGE_AGREEMENT = "recharge_agreement"
        const val ANTI_FRAUD_AGREEMENT = "anti_fraud"
    }
}
