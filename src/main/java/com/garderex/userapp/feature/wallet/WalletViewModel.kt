/*
 * Drives the wallet page through MVI: handleEvent turns each WalletEvent into a state update, a
 * one-off WalletEffect, or a repository call run inside launch. Balance and accounts load on
 * construction and on Retry, and the withdraw page adds the fee rate, verification status,
 * agreement texts and coupons, each optional repository being skipped when null. The amount the
 * user types is normalized, and then fee and received are recomputed from it and the current
 * feeRateBps. Withdrawal takes two steps: onWithdraw validates and opens the confirm sheet, and
 * ConfirmWithdraw calls submitWithdraw, which sends the request and reloads the balance on
 * success.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.model.calcWithdrawFee
import com.garderex.userapp.domain.model.calcWithdrawReceived
import com.garderex.userapp.domain.repository.CouponRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository

/** 钱包页 ViewModel（MVI）。 */
class WalletViewModel(
    private val repository: WalletRepository,
    private val userRepository: UserRepository? = null,
    private val settingsRepository: SettingsRepository? = null,
    private val couponRepository: CouponRepository? = null,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<WalletState, WalletEvent, WalletEffect>(
    initialState = WalletState(),
    dispatchers = dispatchers,
) {
    /**
     * Starts loading balance and accounts as soon as the ViewModel is created, so the page does
     * not need to send LoadBalance first.
     */
    init { onLoadBalance() }

    /**
     * Routes every event. Pure UI toggles only copy state, while loads and withdrawals go through
     * the private handlers below. Retry reuses the balance load, and SelectCoupon and
     * ConfirmAgreement also close their sheets.
     */
    override fun handleEvent(event: WalletEvent) {
        when (event) {
            is WalletEvent.LoadBalance -> onLoadBalance()
            is WalletEvent.LoadWithdrawPage -> onLoadWithdrawPage()
            is WalletEvent.LoadWithdrawHistory -> onLoadWithdrawHistory()
            is WalletEvent.LoadRechargeHistory -> onLoadRechargeHistory()
            is WalletEvent.SelectAccount -> onSelectAccount(event.account)
            is WalletEvent.AmountChanged -> onAmountChanged(event.value)
            is WalletEvent.Withdraw -> onWithdraw()
            is WalletEvent.OpenAccountPicker ->
                updateState { it.copy(showAccountPicker = true) }
            is WalletEvent.DismissAccountPicker ->
                updateState { it.copy(showAccountPicker = false) }
            is WalletEvent.OpenCouponPicker ->
                updateState { it.copy(showCouponPicker = true) }
            is WalletEvent.DismissCouponPicker ->
                updateState { it.copy(showCouponPicker = false) }
            is WalletEvent.SelectCoupon ->
                updateState { it.copy(selectedCoupon = event.coupon, showCouponPicker = false) }
            is WalletEvent.ToggleAgreement ->
                updateState { it.copy(agreed = !it.agreed) }
            is WalletEvent.OpenAgreement ->
                updateState { it.copy(showAgreement = true) }
            is WalletEvent.DismissAgreement ->
                updateState { it.copy(showAgreement = false) }
            is WalletEvent.ConfirmAgreement ->
                updateState { it.copy(agreed = true, showAgreement = false) }
            is WalletEvent.DismissWithdrawConfirmation ->
                updateState { it.copy(showConfirmation = false) }
            is WalletEvent.ConfirmWithdraw -> onConfirmWithdraw()
            is WalletEvent.AddAccount -> {
                // The picker is closed before navigating, so it is not still open when the user
                // comes back from adding a card.
                updateState { it.copy(showAccountPicker = false) }
                sendEffect(WalletEffect.NavigateToAddCard)
            }
            is WalletEvent.Retry -> onLoadBalance()
        }
    }

    /**
     * Runs the balance load in its own coroutine, then fetches the config, profile, agreements and
     * coupons one after another in a second coroutine. A failed config, profile or coupon call
     * leaves the earlier state as it was.
     */
    private fun onLoadWithdrawPage() {
        onLoadBalance()
        launch {
            val configResult = repository.getWithdrawalConfig()
            if (configResult is ApiResult.Success) {
                updateState {
                    // Clamped so that calcWithdrawFee only ever sees a rate between 0 and 10,000,
                    // whatever the server sends.
                    it.copy(feeRateBps = configResult.data.feeRateBps.coerceIn(0L, 10_000L))
                }
                // The amount may have been typed before the rate arrived, so the fee is recomputed
                // with the new rate.
                recalculateFee(currentState.withdrawAmount)
            }
            userRepository?.let { repo ->
                val profileResult = repo.getProfile()
                if (profileResult is ApiResult.Success) {
                    // isVerified becomes true only when realNameStatus is exactly VERIFIED; any
                    // other status makes onWithdraw navigate to verification.
                    updateState { it.copy(isVerified = profileResult.data.realNameStatus == VerifyStatus.VERIFIED) }
                }
            }
            settingsRepository?.let { repo ->
                val ruleResult = repo.getAgreement("withraw")
                val reminderResult = repo.getAgreement("withraw_tips")
                // A failed agreement request gives null here, so the stored text is replaced with
                // an empty string rather than kept.
                val rule = if (ruleResult is ApiResult.Success) ruleResult.data else null
                val reminder = if (reminderResult is ApiResult.Success) reminderResult.data else null
                updateState {
                    it.copy(
                        agreementContent = rule?.content.orEmpty(),
                        tipsContent = reminder?.content.orEmpty(),
                    )
                }
            }
            couponRepository?.let { repo ->
                val couponsResult = repo.getSceneCoupons(2)
                if (couponsResult is ApiResult.Success) {
                    updateState { it.copy(coupons = couponsResult.data) }
                }
            }
        }
    }

    /**
     * Sets isLoading and clears error, reports a balance failure both in state and as an effect,
     * and then fetches accounts whatever the balance result was.
     */
    private fun onLoadBalance() {
        launch {
            updateState { it.copy(isLoading = true, error = null) }
            val balanceResult = repository.getBalance()
            when (balanceResult) {
                is ApiResult.Success -> updateState {
                    it.copy(balance = balanceResult.data, isLoading = false, error = null)
                }
                is ApiResult.Error -> {
                    updateState { it.copy(isLoading = false, error = balanceResult.message) }
                    sendEffect(WalletEffect.ShowError(balanceResult.message))
                }
                is ApiResult.NetworkError -> {
                    val msg = messageFor(balanceResult)
                    updateState { it.copy(isLoading = false, error = msg) }
                    sendEffect(WalletEffect.ShowError(msg))
                }
                else -> updateState { it.copy(isLoading = false) }
            }
            val accountsResult = repository.getAccounts()
            // A failed accounts call leaves accounts and selectedAccount unchanged.
            if (accountsResult is ApiResult.Success) {
                updateState {
                    val accounts = accountsResult.data
                    it.copy(
                        accounts = accounts,
                        selectedAccount =
                            it.selectedAccount?.let { selected ->
                                accounts.firstOrNull { account -> account.id == selected.id }
                            }
                                ?: accounts.firstOrNull { account -> account.isDefault },
                    )
                }
            }
        }
    }

    /**
     * History loads only replace their list on success. Errors surface as effects and never touch
     * loading or error state.
     */
    private fun onLoadWithdrawHistory() {
        launch {
            val result = repository.getWithdrawHistory()
            when (result) {
                is ApiResult.Success -> updateState { it.copy(withdrawRecords = result.data) }
                is ApiResult.Error -> sendEffect(WalletEffect.ShowError(result.message))
                is ApiResult.NetworkError -> sendEffect(WalletEffect.ShowError(messageFor(result)))
                else -> Unit
            }
        }
    }

    private fun onLoadRechargeHistory() {
        launch {
            val result = repository.getRechargeHistory()
            when (result) {
                is ApiResult.Success -> updateState { it.copy(rechargeRecords = result.data) }
                is ApiResult.Error -> sendEffect(WalletEffect.ShowError(result.message))
                is ApiResult.NetworkError -> sendEffect(WalletEffect.ShowError(messageFor(result)))
                else -> Unit
            }
        }
    }

    private fun onSelectAccount(account: UserAccount) {
        // A new account does not change the fee inputs, but the fee is recalculated from the
        // current amount anyway.
        updateState { it.copy(selectedAccount = account, showAccountPicker = false) }
        recalculateFee(currentState.withdrawAmount)
    }

    private fun onAmountChanged(value: String) {
        // The normalized string, not the raw input, is stored, so the text field shows the
        // corrected value.
        val normalized = normalizeAmountInput(value)
        updateState { it.copy(withdrawAmount = normalized) }
        recalculateFee(normalized)
    }

    private fun recalculateFee(amountStr: String) {
        // Any parse failure, or a value of zero or less, clears fee and received.
        // onConfirmWithdraw then returns early, because received is null.
        val grossFen = runCatching { Money.ofYuan(amountStr) }.getOrNull()
        if (grossFen == null || grossFen.fen <= 0L) {
            updateState { it.copy(fee = null, received = null) }
            return
        }
        val fee = calcWithdrawFee(grossFen, currentState.feeRateBps)
        val received = calcWithdrawReceived(grossFen, fee)
        updateState {
            it.copy(
                fee = fee,
                received = received,
            )
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees one message at a
     * time. Verification and agreement are checked only after the amount is valid, and only a
     * fully valid request opens the confirm sheet.
     */
    private fun onWithdraw() {
        val state = currentState
        if (state.isWithdrawing) {
            sendEffect(WalletEffect.ShowMessage("提现申请正在提交，请勿重复操作"))
            return
        }
        if (state.selectedAccount == null) {
            sendEffect(WalletEffect.ShowError("请先选择到账账户"))
            return
        }
        if (state.selectedAccount.getMissingBankFields().isNotEmpty()) {
            sendEffect(WalletEffect.ShowError("请补充开户网点或更换账户"))
            return
        }
        if (state.withdrawAmount.isBlank()) {
            sendEffect(WalletEffect.ShowError("请输入提现金额"))
            return
        }
        // Catches input such as "." that survives normalization but has no digits.
        if (state.withdrawAmount.none(Char::isDigit)) {
            sendEffect(WalletEffect.ShowError("请输入有效的提现金额"))
            return
        }
        // With no balance loaded, the available amount is treated as zero, so every positive
        // amount is rejected as over balance.
        val amountFen = state.balance?.cashBalance ?: Money.ofFen(0L)
        val withdrawFen = runCatching { Money.ofYuan(state.withdrawAmount) }.getOrNull()
        if (withdrawFen == null) {
            sendEffect(WalletEffect.ShowError("请输入有效的提现金额"))
            return
        }
        when {
            withdrawFen.fen <= 0L -> sendEffect(WalletEffect.ShowError("提现金额必须大于 0"))
            withdrawFen.fen > amountFen.fen -> sendEffect(WalletEffect.ShowError("提现金额不能超过可用余额"))
            !state.isVerified -> sendEffect(WalletEffect.NavigateToVerify)
            !state.agreed -> sendEffect(WalletEffect.ShowError("请先阅读并同意协议"))
            else -> updateState { it.copy(showConfirmation = true) }
        }
    }

    private fun onConfirmWithdraw() {
        val state = currentState
        if (state.isWithdrawing || !state.showConfirmation) return
        // Re-validates the state, because it may have changed while the sheet was open. Each
        // failed check returns silently with the sheet still showing.
        val grossFen = runCatching { Money.ofYuan(state.withdrawAmount) }.getOrNull() ?: return
        val receivedFen = state.received ?: return
        val account = state.selectedAccount ?: return
        if (account.getMissingBankFields().isNotEmpty()) return
        updateState { it.copy(showConfirmation = false) }
        submitWithdraw(grossFen, receivedFen, account, state.selectedCoupon?.id)
    }

    private fun submitWithdraw(
        amount: Money,
        received: Money,
        account: UserAccount,
        couponId: Long?,
    ) {
        // The balance is read before the coroutine starts and is sent with the request alongside
        // the gross and received amounts.
        val amountFen = currentState.balance?.cashBalance ?: Money.ofFen(0L)
        launch {
            // isWithdrawing stays true until a result arrives. Every branch below resets it, and
            // onWithdraw refuses a second submission while it is set.
            updateState { it.copy(isWithdrawing = true) }
            val result =
                repository.withdraw(
                    amount,
                    received,
                    amountFen,
                    account,
                    couponId,
                )
            when (result) {
                is ApiResult.Success -> {
                    updateState {
                        // A successful withdrawal clears the amount and the derived fee and
                        // received, while the account and coupon stay selected.
                        it.copy(isWithdrawing = false, withdrawAmount = "", fee = null, received = null)
                    }
                    sendEffect(WalletEffect.WithdrawSuccess)
                    // Reloads the balance and accounts so the page shows the amount left after the
                    // withdrawal.
                    onLoadBalance()
                }
                is ApiResult.Error -> {
                    updateState { it.copy(isWithdrawing = false) }
                    sendEffect(WalletEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(isWithdrawing = false) }
                    sendEffect(WalletEffect.ShowError(messageFor(result)))
                }
                else -> updateState { it.copy(isWithdrawing = false) }
            }
        }
    }

    /**
     * Keeps only digits and dots, keeps the first dot, and allows at most two digits after it. For
     * example, "1.2.3" becomes "1.23" and "12.345" becomes "12.34". A leading zero not followed by
     * a dot collapses the whole value, so "05" becomes "0".
     */
    private fun normalizeAmountInput(raw: String): String {
        var filtered = raw.filter { it.isDigit() || it == '.' }
        val dotIndex = filtered.indexOf('.')
        if (dotIndex >= 0) {
            val intPart = filtered.substring(0, dotIndex + 1)
            val fracPart = filtered.substring(dotIndex + 1).filter { it.isDigit() }.take(2)
            filtered = intPart + fracPart
        }
        return if (filtered.startsWith("0") && filtered.length > 1 && !filtered.startsWith("0.")) "0" else filtered
    }

    /**
     * The when has no else branch, so each new NetworkErrorType value needs its own message here.
     */
    private fun messageFor(error: ApiResult.NetworkError): String = when (error.type) {
        NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
        NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
        NetworkErrorType.UNKNOWN -> "操作失败，请稍后重试"
    }
}
