/*
 * Drives the voucher screen for a price-locked metal order. It loads which payment modes are
 * offered, keeps a one-second countdown to the order's expiry, and submits one of three things: an
 * offline transfer voucher, a balance replenish or an online Yike payment. UI events enter through
 * handleEvent, which either changes the immutable VoucherState through updateState or launches a
 * coroutine that calls a repository and reports back with one-shot VoucherEffects. loadAccounts
 * first fills the transfer accounts, then narrows the method list by the payment scene policy.
 * pendingYikeOrder and balanceClientRequestId link a started payment to its later confirmation or
 * retry.
 */
package com.garderex.userapp.feature.voucher

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.GoldBarTransferInfo
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentSceneAccounts
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.TransferAccount
import com.garderex.userapp.domain.model.VoucherValidationResult
import com.garderex.userapp.domain.model.YikePaymentChannel
import com.garderex.userapp.domain.model.YikePaymentMethod
import com.garderex.userapp.domain.model.YikePaymentProjection
import com.garderex.userapp.domain.model.availableYikeChannels
import com.garderex.userapp.domain.model.purchasePaymentSceneKey
import com.garderex.userapp.domain.model.resolve
import com.garderex.userapp.domain.model.validateVoucherFields
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.VoucherRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository
import com.garderex.userapp.domain.usecase.checkSubmissionIdentity
import com.garderex.userapp.domain.usecase.SubmissionIdentity

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.StateFlow

/**
 * metalType is clamped before it reaches state, so 0 becomes 1 and 7 becomes 3. transferAmount
 * starts as the locked price. Both display strings are computed once here and then refreshed by
 * the countdown ticks. The nullable repositories default to null, and each path that needs one
 * falls back or fails with a message when it is absent.
 */
class VoucherViewModel(
    lockOrderNo: String,
    metalType: Int,
    lockPriceYuan: String,
    expireAtMs: Long,
    fromMaterialTopUp: Boolean,
    private val repository: VoucherRepository,
    private val imagePicker: ImagePicker,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository? = null,
    private val paymentSceneRepository: PaymentSceneRepository? = null,
    private val yikePaymentRepository: YikePaymentRepository? = null,
    private val lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<VoucherState, VoucherEvent, VoucherEffect>(
    VoucherState(
        lockOrderNo = lockOrderNo,
        metalType = metalType.coerceIn(1, 3),
        lockPriceYuan = lockPriceYuan,
        expireAtMs = expireAtMs,
        expireTimeDisplay = formatExpireDisplay(expireAtMs),
        fromMaterialTopUp = fromMaterialTopUp,
        countdownDisplay = formatCountdown(expireAtMs),
        transferAmount = lockPriceYuan
    ),
    dispatchers
) {
    /**
     * Set synchronously before the identity check suspends, so a second Submit arriving meanwhile
     * is dropped. It is reset in a finally block, so a thrown check cannot block submission for
     * good.
     */
    private var checkingIdentity = false

    init {
        // The first load is queued at construction, before any lifecycle change is seen.
        sendEvent(VoucherEvent.Load)
        launch {
            // Ticks every second until the view model's scope is cancelled.
            while (isActive) {
                delay(1_000)
                sendEvent(VoucherEvent.TickCountdown)
            }
        }
        launch {
            // A StateFlow hands its current value to a new collector, so if the app is already in
            // the foreground, Load is sent a second time right after construction, and again on
            // every later return to the foreground.
            lifecycleState.collect { state ->
                if (state == AppLifecycleState.FOREGROUND) {
                    sendEvent(VoucherEvent.Load)
                }
            }
        }
    }

    override fun handleEvent(event: VoucherEvent) {
        when (event) {
            VoucherEvent.Load -> loadAccounts()
            VoucherEvent.TickCountdown -> tickCountdown()
            is VoucherEvent.SwitchPayType -> {
                // Switching to the bank or Alipay tab is ignored when that account was not loaded,
                // so this path never selects an absent account.
                if ((event.isBank && currentState.bankCard == null) || (!event.isBank && currentState.alipay == null)) return
                updateState { it.copy(selectedAccountIsBank = event.isBank) }
            }
            is VoucherEvent.SelectPaymentMode -> {
                // Only modes that map from a loaded method code are accepted. While paymentMethods
                // is empty, for example after a policy failure, every selection is dropped.
                if (currentState.paymentMethods.mapNotNull { it.code.toReplenishMode() }.contains(event.mode)) {
                    updateState { it.copy(selectedPaymentMode = event.mode) }
                }
            }
            is VoucherEvent.SelectYikePaymentMethod -> {
                // An unknown method or a channel that cannot create order-scoped payments leaves
                // the current Yike choice unchanged.
                val channel = currentState.yikeChannels.firstOrNull { it.paymentMethod == event.method }
                if (channel?.orderScopedCreatable == true) updateState { it.copy(selectedYikePaymentMethod = event.method) }
            }
            is VoucherEvent.OrderNoChanged -> updateState { it.copy(transferOrderNo = event.value.trim()) }
            is VoucherEvent.AmountChanged -> updateState { it.copy(transferAmount = sanitizeAmount(event.value)) }
            // Removing the screenshot clears its URL, so the transfer validation in onSubmit will
            // ask for a new one.
            VoucherEvent.PickScreenshot -> pickScreenshot()
            VoucherEvent.RemoveScreenshot -> updateState { it.copy(screenshotUrl = null) }
            VoucherEvent.ToggleAgreement -> updateState { it.copy(agreementChecked = !it.agreementChecked) }
            VoucherEvent.ShowAgreement -> showAgreement()
            VoucherEvent.DismissAgreement -> updateState { it.copy(showAgreementSheet = false) }
            // Confirming from the sheet both checks the agreement and closes the sheet, unlike
            // ToggleAgreement, which only flips the flag.
            VoucherEvent.ConfirmAgreement -> updateState { it.copy(agreementChecked = true, showAgreementSheet = false) }
            VoucherEvent.Submit -> onSubmit()
            // Retry reruns the whole load, including the transfer info, not just the failed policy
            // step.
            VoucherEvent.Retry -> loadAccounts()
            is VoucherEvent.YikeCashierLaunchResult -> handleYikeCashierLaunch(event.opened)
        }
    }

    /**
     * Runs the loading steps in order: transfer info, policy, scene resolution, Yike channels,
     * scene accounts, then one final state update. Any early exit still clears both loading flags
     * through applyLegacyPaymentMethods or paymentPolicyFailed.
     */
    private fun loadAccounts() {
        launch {
            // paymentPolicyLoading makes onSubmit refuse with a toast until this load settles.
            updateState { it.copy(isLoadingAccounts = true, paymentPolicyLoading = true) }
            val sceneKey = purchasePaymentSceneKey(currentState.metalType)
            // Any non-success result becomes null, and applyTransferInfo then clears both accounts
            // and falls back to the metal name for the agreement title.
            val transferInfo = (repository.loadMaterialTransferInfo(currentState.metalType) as? ApiResult.Success)?.data
            // Applied before the policy is fetched, so the agreement code and title are set even
            // when the policy load fails.
            applyTransferInfo(transferInfo)
            val policyRepository = paymentSceneRepository
            // Without a policy repository, only the legacy method set is built, and no Yike
            // projection is passed to it.
            if (policyRepository == null) {
                applyLegacyPaymentMethods(transferInfo, null)
                return@launch
            }
            val policy = policyRepository.getPolicy()
            if (policy !is ApiResult.Success) {
                val message = (policy as? ApiResult.Error)?.message ?: "支付方式加载失败，请重试"
                paymentPolicyFailed(message)
                return@launch
            }
            try {
                val scene = policy.data.resolve(sceneKey)
                // Methods outside REPLENISH_SUPPORTED_METHODS are discarded before any other
                // narrowing.
                var methods = scene.methods.filter { it.code in REPLENISH_SUPPORTED_METHODS }
                if (!scene.configured) {
                    // Scene not configured: fall back to the legacy transfer / online payment set.
                    val projection = yikePaymentRepository?.getProjection()
                        ?.let { (it as? ApiResult.Success)?.data }
                    applyLegacyPaymentMethods(transferInfo, projection)
                    return@launch
                }
                var channels: List<YikePaymentChannel> = emptyList()
                // The Yike method survives only if the projection yields at least one channel that
                // can create an order-scoped payment. A failed projection call passes null here.
                if (methods.any { it.code == PaymentMethodCode.YIKE_ALIPAY }) {
                    val projection = yikePaymentRepository?.getProjection()?.let { (it as? ApiResult.Success)?.data }
                    channels = projection.availableYikeChannels(sceneKey)
                    if (channels.none { it.orderScopedCreatable }) {
                        methods = methods.filterNot { it.code == PaymentMethodCode.YIKE_ALIPAY }
                    }
                }
                val supportedTransfers = methods.map { it.code }.toSet()
                if (supportedTransfers.any { it == PaymentMethodCode.ALIPAY_TRANSFER || it == PaymentMethodCode.BANK_TRANSFER }) {
                    // Scene accounts are fetched only when a transfer method is listed. An error
                    // result is rethrown as IllegalArgumentException, so it ends in the catch
                    // block below and empties the method list.
                    val accounts = policyRepository.getAccounts(sceneKey).let { result ->
                        when (result) {
                            is ApiResult.Success -> applySceneTransferAccounts(result.data, supportedTransfers, transferInfo)
                            is ApiResult.Error -> throw IllegalArgumentException(result.message)
                            else -> throw IllegalArgumentException("收款账户加载失败，请重试")
                        }
                    }
                    // Drops transfer methods whose account was incomplete. If the policy lists
                    // both transfer codes but only the bank entry has a name and card number,
                    // Alipay transfer is removed and bank transfer stays.
                    methods = methods.filterNot { it.code in TRANSFER_METHODS && it.code !in accounts }
                } else {
                    // With no transfer method listed, both accounts are cleared, but the agreement
                    // code and title from the transfer info are kept.
                    applyTransferInfo(transferInfo?.copy(alipay = null, bankCard = null))
                }
                // Uses the scene default if it is still in the filtered list, otherwise the first
                // remaining method, otherwise an empty mode. For example, a bank-transfer default
                // whose account was dropped at the previous step falls through to the first method
                // left.
                val selected = scene.defaultMethod?.code?.toReplenishMode()
                    ?.takeIf { mode -> methods.any { it.code.toReplenishMode() == mode } }
                    ?: methods.firstOrNull()?.code?.toReplenishMode().orEmpty()
                updateState {
                    // Bank is preselected only when it is the scene default and its account
                    // exists. Otherwise bank is chosen only when it is the sole account.
                    val bankSelected = scene.defaultMethod?.code == PaymentMethodCode.BANK_TRANSFER && it.bankCard != null
                    val creatableChannels = channels.filter { channel -> channel.orderScopedCreatable }
                    // Keeps an earlier Yike choice if it is still creatable. Otherwise one is
                    // picked automatically only when exactly one creatable channel exists, and
                    // with two or more the user must choose.
                    val selectedYike = it.selectedYikePaymentMethod
                        ?.takeIf { method -> creatableChannels.any { channel -> channel.paymentMethod == method } }
                        ?: creatableChannels.singleOrNull()?.paymentMethod
                    it.copy(
                        isLoadingAccounts = false,
                        paymentPolicyLoading = false,
                        paymentPolicyError = if (methods.isEmpty()) "当前暂无可用支付方式" else null,
                        paymentMethods = methods,
                        selectedPaymentMode = selected,
                        yikeChannels = channels,
                        selectedYikePaymentMethod = selectedYike,
                        selectedAccountIsBank = bankSelected || (it.alipay == null && it.bankCard != null)
                    )
                }
            } catch (error: IllegalArgumentException) {
                // The exception message goes through toSafeUserMessage with a fixed fallback
                // before it reaches the user.
                paymentPolicyFailed(error.message.toSafeUserMessage("支付方式加载失败，请稍后重试"))
            }
        }
    }

    /**
     * Builds the method set used when the scene is not configured or no policy repository exists.
     * At most one transfer method is added, with Alipay preferred over bank. Yike channels are
     * looked up under the REPLENISH scene key, not the metal-specific key.
     */
    private fun applyLegacyPaymentMethods(
        transferInfo: GoldBarTransferInfo?,
        yikeProjection: YikePaymentProjection?
    ) {
        val yikeChannels = yikeProjection.availableYikeChannels(PaymentSceneKey.REPLENISH)
        val methods = buildList {
            when {
                transferInfo?.alipay != null -> add(
                    replenishMethod(PaymentMethodCode.ALIPAY_TRANSFER, "线下转账", isDefault = true)
                )
                transferInfo?.bankCard != null -> add(
                    replenishMethod(PaymentMethodCode.BANK_TRANSFER, "线下转账", isDefault = true)
                )
            }
            if (yikeChannels.any { it.orderScopedCreatable }) {
                // isEmpty() here checks the list being built, so online payment is the default
                // only when no transfer method was added before it.
                add(replenishMethod(PaymentMethodCode.YIKE_ALIPAY, "在线支付", isDefault = isEmpty()))
            }
        }
        updateState {
            // The first method is always selected, so with an Alipay account the transfer mode
            // wins over online payment.
            val selected = methods.firstOrNull()?.code?.toReplenishMode().orEmpty()
            it.copy(
                isLoadingAccounts = false,
                paymentPolicyLoading = false,
                paymentPolicyError = if (methods.isEmpty()) "暂未开启买金服务，详情请联系客服" else null,
                paymentMethods = methods,
                selectedPaymentMode = selected,
                yikeChannels = yikeChannels,
                selectedYikePaymentMethod = yikeChannels.singleOrNull { it.orderScopedCreatable }?.paymentMethod
            )
        }
        // An empty set is reported twice: once as paymentPolicyError for the Submit check, and
        // once as a toast right away.
        if (methods.isEmpty()) sendEffect(VoucherEffect.ShowToast("暂未开启买金服务，详情请联系客服"))
    }

    /**
     * Replaces both accounts at once. Bank is selected only when Alipay is missing and a bank card
     * exists. A missing agreement code becomes empty, and showAgreement then refuses to open the
     * sheet.
     */
    private fun applyTransferInfo(transferInfo: GoldBarTransferInfo?) {
        updateState {
            it.copy(
                alipay = transferInfo?.alipay,
                bankCard = transferInfo?.bankCard,
                selectedAccountIsBank = transferInfo?.alipay == null && transferInfo?.bankCard != null,
                agreementCode = transferInfo?.agreementCode ?: "",
                agreementTitle = (transferInfo?.metalDisplayName.orEmpty().ifBlank { metalName(it.metalType) } + "买金协议")
            )
        }
    }

    /**
     * Builds the accounts only from the scene's own entries. The legacy info contributes just the
     * agreement code and metal name. Returns the set of transfer codes that ended up with a usable
     * account, which loadAccounts uses to prune its method list.
     */
    private fun applySceneTransferAccounts(
        accounts: PaymentSceneAccounts,
        supported: Set<PaymentMethodCode>,
        legacy: GoldBarTransferInfo?
    ): Set<PaymentMethodCode> {
        // Returns null when the code is not offered, has no entry, or has a blank holder name or
        // number. Bank entries read cardNumber and the others read account.
        fun account(code: PaymentMethodCode): TransferAccount? {
            if (code !in supported) return null
            val account = accounts.methods.firstOrNull { it.method == code } ?: return null
            val bank = code == PaymentMethodCode.BANK_TRANSFER
            val number = if (bank) account.cardNumber else account.account
            if (account.username.isBlank() || number.isBlank()) return null
            return TransferAccount(
                bank,
                number,
                account.username,
                account.bankName,
                if (bank) "sihu" else account.transferCode,
                account.accountRef
            )
        }
        val merged = GoldBarTransferInfo(
            alipay = account(PaymentMethodCode.ALIPAY_TRANSFER),
            bankCard = account(PaymentMethodCode.BANK_TRANSFER),
            agreementCode = legacy?.agreementCode.orEmpty(),
            metalDisplayName = legacy?.metalDisplayName.orEmpty()
        )
        // Overwrites the accounts that were applied from the legacy transfer info earlier in
        // loadAccounts.
        applyTransferInfo(merged)
        return buildSet {
            if (merged.alipay != null) add(PaymentMethodCode.ALIPAY_TRANSFER)
            if (merged.bankCard != null) add(PaymentMethodCode.BANK_TRANSFER)
        }
    }

    /**
     * Clears the methods and the selected mode, so any later Submit stops at the mode check and
     * shows this same message. The loaded accounts and Yike channels are left as they were.
     */
    private fun paymentPolicyFailed(message: String) {
        val safe = message.ifBlank { "支付方式加载失败，请重试" }
        updateState {
            it.copy(
                isLoadingAccounts = false,
                paymentPolicyLoading = false,
                paymentPolicyError = safe,
                paymentMethods = emptyList(),
                selectedPaymentMode = ""
            )
        }
        sendEffect(VoucherEffect.ShowError(safe))
    }

    /**
     * An expireAtMs of zero or less means no deadline, and the display keeps its initial value.
     */
    private fun tickCountdown() {
        val expireAt = currentState.expireAtMs
        if (expireAt <= 0L) return
        val display = formatCountdown(expireAt)
        val expired = currentTimeMillis() >= expireAt
        // The isExpired flag makes the toast and navigation happen only on the first tick past the
        // deadline. Later ticks fall through to the plain update, which keeps showing all zeros.
        if (expired && !currentState.isExpired) {
            updateState { it.copy(isExpired = true, countdownDisplay = "00:00:00") }
            // Runs in its own coroutine, so the 2.5 s wait before navigating does not delay the
            // tick loop.
            launch {
                sendEffect(VoucherEffect.ShowToast("订单已过期"))
                delay(2_500)
                sendEffect(VoucherEffect.NavigateOrderListOnExpire)
            }
            return
        }
        updateState { it.copy(countdownDisplay = display, isExpired = expired) }
    }

    private fun pickScreenshot() {
        // Ignored while an upload or submit is running. The uploading flag is set only after an
        // image is chosen, so the picker itself is not guarded.
        if (currentState.uploading || currentState.isSubmitting) return
        launch {
            // A cancelled pick returns null and leaves the state untouched.
            val image = imagePicker.pickImage() ?: return@launch
            updateState { it.copy(uploading = true) }
            // Every branch resets uploading. Only success replaces screenshotUrl, so a failed
            // upload keeps any earlier screenshot.
            when (val result = repository.uploadVoucher(image.bytes, image.fileName, image.mimeType)) {
                is ApiResult.Success -> updateState { it.copy(uploading = false, screenshotUrl = result.data) }
                is ApiResult.Error -> {
                    updateState { it.copy(uploading = false) }
                    sendEffect(VoucherEffect.ShowError(result.message.ifBlank { "截图上传失败" }))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(uploading = false) }
                    sendEffect(VoucherEffect.ShowError(result.messageFor()))
                }
                else -> updateState { it.copy(uploading = false) }
            }
        }
    }

    private fun showAgreement() {
        launch {
            val code = currentState.agreementCode
            // Without an agreement code or a settings repository, the sheet is never opened.
            if (code.isBlank() || settingsRepository == null) {
                sendEffect(VoucherEffect.ShowError("协议配置异常，请联系客服"))
                return@launch
            }
            // The sheet opens before the fetch and is closed again when the fetch fails or returns
            // blank content.
            updateState { it.copy(showAgreementSheet = true) }
            // Content already loaded earlier: just reopen the sheet.
            if (currentState.agreementContent.isNotBlank()) return@launch
            when (val result = settingsRepository.getAgreement(code)) {
                is ApiResult.Success -> {
                    val content = result.data.content
                    if (content.isNotBlank()) {
                        updateState { it.copy(agreementContent = content) }
                    } else {
                        updateState { it.copy(showAgreementSheet = false) }
                        sendEffect(VoucherEffect.ShowError("协议内容获取失败，请稍后重试"))
                    }
                }
                else -> {
                    updateState { it.copy(showAgreementSheet = false) }
                    sendEffect(VoucherEffect.ShowError("协议内容获取失败，请稍后重试"))
                }
            }
        }
    }

    private fun onSubmit() {
        // A snapshot taken synchronously. All later checks and the request use it, so edits made
        // while the identity check suspends are not seen by this submission.
        val state = currentState
        if (state.isSubmitting || state.isExpired || checkingIdentity) return
        checkingIdentity = true
        launch {
            // The finally block clears the guard whether the check returns or throws.
            when (val identity = try { userRepository.checkSubmissionIdentity() } finally { checkingIdentity = false }) {
                SubmissionIdentity.Required -> {
                    sendEffect(VoucherEffect.RequireRealName)
                    return@launch
                }
                SubmissionIdentity.Verified -> Unit
                is SubmissionIdentity.Unavailable -> {
                    sendEffect(VoucherEffect.ShowError(identity.message))
                    return@launch
                }
            }
            // The checks run in a fixed order: identity, agreement, policy loading, mode, order
            // number. Only the first failing check is reported.
            if (!state.agreementChecked) {
                sendEffect(VoucherEffect.ShowToast("请先阅读并同意${state.agreementTitle.ifBlank { "买金协议" }}"))
                return@launch
            }
            if (state.paymentPolicyLoading) {
                sendEffect(VoucherEffect.ShowToast("支付方式加载中，请稍候"))
                return@launch
            }
            // The mode must be non-blank and still backed by a loaded method. Otherwise the policy
            // error, if any, is shown in place of the generic prompt.
            if (state.selectedPaymentMode.isBlank() || state.paymentMethods.none { it.code.toReplenishMode() == state.selectedPaymentMode }) {
                sendEffect(VoucherEffect.ShowError(state.paymentPolicyError ?: "请选择支付方式"))
                return@launch
            }
            if (state.lockOrderNo.isBlank()) {
                sendEffect(VoucherEffect.ShowError("锁价订单号不存在"))
                return@launch
            }
            // Yike mode with a chosen method starts the online payment. The next check catches
            // Yike mode with no method chosen.
            state.selectedYikePaymentMethod.takeIf { state.selectedPaymentMode == "yike" }?.let {
                startYikePayment(state.lockOrderNo, it)
                return@launch
            }
            if (state.selectedPaymentMode == "yike") {
                sendEffect(VoucherEffect.ShowError("请选择支付宝或微信支付"))
                return@launch
            }
            if (state.selectedPaymentMode == "balance") {
                submitBalanceReplenish(state)
                return@launch
            }

            // Any exception while parsing the amount is turned into an error message instead of a
            // crash.
            val transferAmount = kotlin.runCatching { Money.ofYuan(state.transferAmount) }.getOrElse {
                sendEffect(VoucherEffect.ShowError("请输入有效的转账金额"))
                return@launch
            }
            val validation = validateVoucherFields(
                transferOrderNo = state.transferOrderNo,
                transferAmount = transferAmount,
                hasScreenshot = state.screenshotUrl.isNullOrBlank().not(),
                isLockExpired = state.isExpired
            )
            if (validation is VoucherValidationResult.Invalid) {
                sendEffect(VoucherEffect.ShowError(validation.message))
                return@launch
            }
            // currentAccount is read from the snapshot. Loading can leave a transfer mode selected
            // with no matching account only if the accounts were cleared, and then the user is
            // asked to refresh.
            val account = state.currentAccount
            if (account == null) {
                sendEffect(VoucherEffect.ShowError("当前收款信息不存在，请刷新重试"))
                return@launch
            }
            // isSubmitting is set only here, after all checks, so none of the earlier returns has
            // to reset it.
            updateState { it.copy(isSubmitting = true) }
            val result = repository.submitVoucher(
                code = account.code,
                lockOrderNo = state.lockOrderNo,
                metalType = state.metalType,
                transferOrderNo = state.transferOrderNo.trim(),
                priceYuan = transferAmount.formatYuan().toDoubleOrNull() ?: 0.0,
                rechargeImages = listOf(state.screenshotUrl!!),
                userName = account.username,
                account = account.account,
                accountRef = account.accountRef,
                paymentMethod = if (account.isBank) PaymentMethodCode.BANK_TRANSFER else PaymentMethodCode.ALIPAY_TRANSFER,
                policySceneKey = purchasePaymentSceneKey(state.metalType)
            )
            when (result) {
                is ApiResult.Success -> {
                    updateState { it.copy(isSubmitting = false, isSubmitted = true) }
                    sendEffect(VoucherEffect.ShowToast("凭证提交成功"))
                    delay(1_200)
                    // Holdings are requeried when the account code is "sihu" or when the screen
                    // was not opened from the material top-up flow. The 1.2 s delay lets the
                    // success toast appear before SubmitSuccess is sent.
                    sendEffect(VoucherEffect.SubmitSuccess(shouldRequeryHoldings = account.code == "sihu" || !state.fromMaterialTopUp))
                }
                is ApiResult.Error -> {
                    updateState { it.copy(isSubmitting = false, submitError = result.message) }
                    sendEffect(VoucherEffect.ShowError(result.message.ifBlank { "提交凭证失败" }))
                }
                is ApiResult.NetworkError -> {
                    val message = result.messageFor()
                    updateState { it.copy(isSubmitting = false, submitError = message) }
                    sendEffect(VoucherEffect.ShowError(message))
                }
                else -> updateState { it.copy(isSubmitting = false) }
            }
        }
    }

    private suspend fun submitBalanceReplenish(state: VoucherState) {
        val repository = paymentSceneRepository
        // Returning paymentFailed ends the call after showing the error. isSubmitting was never
        // set on this path.
        if (repository == null) return paymentFailed("余额补料能力暂不可用")
        // Reuse the previous request id so a retried submission stays idempotent.
        val requestId = state.balanceClientRequestId.ifBlank { createReplenishClientRequestId() }
        // The id is stored in state before the request, so a retry after any failure reads it back
        // from the snapshot. Only completeOnlineReplenish clears it.
        updateState { it.copy(isSubmitting = true, balanceClientRequestId = requestId) }
        when (val result = repository.submitBalanceReplenish(requestId, state.lockOrderNo, state.metalType, purchasePaymentSceneKey(state.metalType))) {
            is ApiResult.Success -> if (result.data == "COMPLETED") completeOnlineReplenish("补料成功") else paymentFailed("余额补料结果处理中，请稍后查询订单")
            is ApiResult.Error -> paymentFailed(result.message.ifBlank { "余额补料失败，请稍后重试" })
            is ApiResult.NetworkError -> paymentFailed(result.messageFor())
            else -> paymentFailed("余额补料失败，请稍后重试")
        }
    }

    /**
     * The lock order number serves as the business order number. Success leads either to direct
     * completion or to a cashier launch whose outcome comes back through handleYikeCashierLaunch
     * or confirmYikePayment.
     */
    private suspend fun startYikePayment(businessOrderNo: String, method: YikePaymentMethod) {
        val repository = yikePaymentRepository ?: return paymentFailed("在线支付能力暂不可用")
        updateState { it.copy(isSubmitting = true) }
        when (val result = repository.createBusinessOrder(
            sceneKey = PaymentSceneKey.REPLENISH,
            businessOrderNo = businessOrderNo,
            paymentMethod = method,
            policySceneKey = purchasePaymentSceneKey(currentState.metalType)
        )) {
            is ApiResult.Success -> {
                val order = result.data
                // The order may come back already fulfilled, and then no cashier is launched.
                if (order.isFulfillmentSucceeded) {
                    completeOnlineReplenish("补料成功")
                } else {
                    // Stores the order so confirmYikePayment can later send its payment number and
                    // checkout token.
                    updateState { it.copy(pendingYikeOrder = order, yikeConfirmReady = true, yikeConfirming = false) }
                    sendEffect(VoucherEffect.LaunchYikeCashier(method, order.paymentNo, order.checkoutToken))
                }
            }
            is ApiResult.Error -> paymentFailed(result.message)
            else -> paymentFailed("在线支付发起失败，请稍后重试")
        }
    }

    private fun handleYikeCashierLaunch(opened: Boolean) {
        // A successful launch changes nothing here, so isSubmitting stays true until
        // confirmYikePayment settles the payment.
        if (opened) return
        updateState { it.copy(yikeConfirmReady = false, yikeConfirming = false) }
        confirmYikePayment(launchFailed = true)
    }

    /**
     * Needs pendingYikeOrder from startYikePayment. With launchFailed true, it checks the order
     * once; otherwise it polls the order until its fulfillment settles (pollYikeOrder).
     */
    fun confirmYikePayment(launchFailed: Boolean) {
        val order = currentState.pendingYikeOrder ?: return paymentFailed("支付订单信息缺失，请稍后查询补料订单")
        val repository = yikePaymentRepository ?: return paymentFailed("在线支付能力暂不可用")
        launch { pollYikeOrder(launchFailed, repository, order) }
    }

    /**
     * Resets the submit and Yike flags and records the message. It leaves pendingYikeOrder and
     * balanceClientRequestId in place for a retry.
     */
    fun paymentFailed(message: String) {
        updateState { it.copy(isSubmitting = false, yikeConfirmReady = false, yikeConfirming = false, submitError = message) }
        sendEffect(VoucherEffect.ShowError(message))
    }

    fun completeOnlineReplenish(message: String) {
        // Read before the state update. Unlike the voucher path, the account type plays no part
        // here.
        val shouldRequery = !currentState.fromMaterialTopUp
        updateState {
            it.copy(
                isSubmitting = false,
                balanceClientRequestId = "",
                pendingYikeOrder = null,
                yikeConfirmReady = false,
                yikeConfirming = false,
                isSubmitted = true
            )
        }
        sendEffect(VoucherEffect.ShowToast(message))
        // SubmitSuccess is delayed in its own coroutine, so callers return right after the toast.
        launch {
            delay(1_200)
            sendEffect(VoucherEffect.SubmitSuccess(shouldRequeryHoldings = shouldRequery))
        }
    }

    /**
     * Joins the current time in hex with a random unsigned 64-bit value in hex. That gives at most
     * 16 random digits, so take(64) only enforces an upper bound on the length.
     */
    private fun createReplenishClientRequestId(): String {
        val time = currentTimeMillis().toString(16)
        val random = kotlin.random.Random.nextLong().toULong().toString(16)
        return "replenish_${time}_$random".take(64)
    }

    /**
     * Covers every NetworkErrorType. Adding a type means adding a branch here.
     */
    private fun com.garderex.userapp.core.network.ApiResult.NetworkError.messageFor(): String = when (type) {
        NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
        NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
        NetworkErrorType.UNKNOWN -> "提交失败，请稍后重试"
    }

    companion object {
        /**
         * The fallback branch is unreachable through the constructor, which clamps metalType to
         * 1..3.
         */
        private fun metalName(metalType: Int): String = when (metalType) {
            1 -> "黄金"
            2 -> "铂金"
            3 -> "白银"
            else -> "贵金属"
        }

        /**
         * Keeps only digits and dots, collapses runs of dots and cuts the text two places after
         * the first dot. For example, "1,2..345元" becomes "12.345" and then "12.34".
         */
        fun sanitizeAmount(raw: String): String {
            var value = raw.replace(Regex("[^\\d.]"), "").replace(Regex("\\.{2,}"), ".")
            val dot = value.indexOf('.')
            if (dot >= 0 && value.length > dot + 3) value = value.substring(0, dot + 3)
            return value
        }

        /**
         * The time remaining is truncated to whole seconds and never goes below zero. Hours are
         * not wrapped at 24: 3725 s gives 01:02:05 and 100000 s gives 27:46:40.
         */
        fun formatCountdown(expireAtMs: Long): String {
            if (expireAtMs <= 0L) return "00:00:00"
            val seconds = ((expireAtMs - currentTimeMillis()) / 1_000L).coerceAtLeast(0L)
            return "${(seconds / 3_600).toString().padStart(2, '0')}:${((seconds % 3_600) / 60).toString().padStart(2, '0')}:${(seconds % 60).toString().padStart(2, '0')}"
        }

        /**
         * Formats the time as year-month-day hour:minute:second, with no time zone library.
         * floorDiv and floorMod split seconds into days and second of day. For example, a
         * secondOfDay of 45296 becomes 12:34:56.
         */
        fun formatExpireDisplay(expireAtMs: Long): String {
            if (expireAtMs <= 0L) return "—"
            // Shift to UTC+8 before splitting into date and time of day.
            val seconds = (expireAtMs + 8 * 3_600_000L) / 1_000L
            val days = Math.floorDiv(seconds, 86_400L)
            val secondOfDay = Math.floorMod(seconds, 86_400L).toInt()
            val hour = secondOfDay / 3_600
            val minute = secondOfDay % 3_600 / 60
            val second = secondOfDay % 60
            val (year, month, day) = civilFromDays(days)
            return "$year-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')} ${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}:${second.toString().padStart(2, '0')}"
        }

        // Converts days since 1970-01-01 into a (year, month, day) civil date.
        private fun civilFromDays(days: Long): Triple<Long, Long, Long> {
            // Shifts the count so that each year starts in March, which puts the leap day at the
            // end of a year. era counts whole 400-year blocks, since the year is later built as
            // yoe + era * 400.
            val z = days + 719_468
            // Subtracting before dividing makes the division round toward negative infinity for
            // days before the shifted origin.
            val era = (if (z >= 0) z else z - 146_096) / 146_097
            val doe = z - era * 146_097
            val yoe = (doe - doe / 1_460 + doe / 36_524 - doe / 146_096) / 365
            var year = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            // mp is the month index counted from March, so 0 is March and 11 is February.
            val mp = (5 * doy + 2) / 153
            val day = doy - (153 * mp + 2) / 5 + 1
            val month = if (mp < 10) mp + 3 else mp - 9
            // January and February belong to the previous March-based year. For days = 0, doy is
            // 306 and mp is 10, which gives day 1 and month 1, so the year is bumped by one here.
            if (month <= 2) year += 1
            return Triple(year, month, day)
        }
    }
}
