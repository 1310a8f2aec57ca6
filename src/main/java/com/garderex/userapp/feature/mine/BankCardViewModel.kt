/*
 * Drives the screens for withdrawal accounts: a list of accounts where one can be made the default
 * or deleted, and an editor that adds or edits a bank card or Alipay account. Every UI event
 * enters through handleEvent, which either copies the immutable state with a new field value or
 * starts repository work inside launch. The result of that work comes back as a state update plus
 * a one-shot effect for messages or completion. The flags loading, refreshing,
 * operationInProgress, submitting and editorLoading are shared guards that stop a second
 * overlapping request from starting. The editor has to be loaded before submit, because submit
 * checks the holder name against the verified real name that loadEditor reads from the profile.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository

class BankCardViewModel(
    private val walletRepository: WalletRepository,
    private val userRepository: UserRepository,
) : MviViewModel<BankCardState, BankCardEvent, BankCardEffect>(BankCardState()) {
    override fun handleEvent(event: BankCardEvent) {
        when (event) {
            BankCardEvent.LoadAccounts -> loadAccounts(refreshing = false)
            BankCardEvent.RefreshAccounts -> loadAccounts(refreshing = true)
            is BankCardEvent.LoadEditor -> {
                loadEditor(event.accountId)
                // A null id means a new account is being added, so only then is the list of bank
                // names filled in.
                if (event.accountId == null) loadBankNames()
            }
            is BankCardEvent.SetDefault -> setDefault(event.accountId)
            is BankCardEvent.RequestDelete -> updateState { it.copy(deleteTarget = event.account) }
            BankCardEvent.RequestDeleteCurrent -> requestCurrentAccountDelete()
            BankCardEvent.CancelDelete -> updateState { it.copy(deleteTarget = null) }
            BankCardEvent.ConfirmDelete -> deleteAccount()
            BankCardEvent.LoadRegions -> loadRegions()
            is BankCardEvent.ProvinceChanged -> updateState {
                it.copy(
                    bankProvince = event.value,
                    bankCity = if (it.bankProvince == event.value) it.bankCity else "",
                )
            }
            is BankCardEvent.CityChanged -> updateState { it.copy(bankCity = event.value) }
            is BankCardEvent.BranchChanged -> updateState { it.copy(bankBranch = event.value.take(100)) }
            BankCardEvent.LoadBankNames -> loadBankNames()
            is BankCardEvent.AccountTypeChanged -> changeAccountType(event.value)
            is BankCardEvent.BankNameChanged -> updateState { it.copy(bankName = event.value.take(100)) }
            is BankCardEvent.AccountNumberChanged -> updateState {
                it.copy(
                    accountNumber = if (it.accountType == "bank") {
                        sanitizeBankCardNumber(event.value)
                    } else {
                        event.value.take(80)
                    },
                )
            }
            is BankCardEvent.HolderNameChanged -> updateState { it.copy(holderName = event.value.take(30)) }
            is BankCardEvent.DefaultChanged -> updateState { it.copy(isDefault = event.value) }
            BankCardEvent.Submit -> submit()
        }
    }

    private fun loadAccounts(refreshing: Boolean) {
        // Load and refresh share one guard, so a refresh is ignored while a full load is running,
        // and the other way round.
        if (currentState.loading || currentState.refreshing) return
        launch {
            // Each mode sets its own flag, so the screen can tell a pull-to-refresh from a first
            // load. Every outcome below clears both flags.
            updateState { if (refreshing) it.copy(refreshing = true) else it.copy(loading = true) }
            when (val result = walletRepository.getAccounts()) {
                is ApiResult.Success -> updateState { it.copy(loading = false, refreshing = false, accounts = result.data) }
                is ApiResult.Error -> {
                    updateState { it.copy(loading = false, refreshing = false) }
                    sendEffect(BankCardEffect.ShowMessage(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(loading = false, refreshing = false) }
                    sendEffect(BankCardEffect.ShowMessage(NETWORK_ERROR))
                }
                else -> updateState { it.copy(loading = false, refreshing = false) }
            }
        }
    }

    /**
     * The profile is fetched first, then the account is found by fetching the whole list again and
     * matching the id. A failure in either step only shows a message; the form is still filled,
     * using defaults.
     */
    private fun loadEditor(accountId: Long?) {
        launch {
            updateState { it.copy(editorLoading = true, editAccountId = accountId) }
            val user = when (val result = userRepository.getProfile()) {
                is ApiResult.Success -> result.data
                is ApiResult.Error -> {
                    sendEffect(BankCardEffect.ShowMessage(result.message))
                    null
                }
                else -> {
                    sendEffect(BankCardEffect.ShowMessage(NETWORK_ERROR))
                    null
                }
            }
            val account = accountId?.let { id ->
                when (val result = walletRepository.getAccounts()) {
                    is ApiResult.Success -> result.data.firstOrNull { it.id == id }
                    is ApiResult.Error -> {
                        sendEffect(BankCardEffect.ShowMessage(result.message))
                        null
                    }
                    else -> {
                        sendEffect(BankCardEffect.ShowMessage(NETWORK_ERROR))
                        null
                    }
                }
            }
            // This message also appears when the list fetch failed, not only when the id is
            // missing. The form then falls back to new-account defaults, but editAccountId stays
            // set, so a later submit still sends that id.
            if (accountId != null && account == null) {
                sendEffect(BankCardEffect.ShowMessage("账户不存在或已删除"))
            }
            // Without an account the type defaults to "bank" and isDefault to false. If the
            // profile failed, verifiedRealName is empty, and submit then refuses to continue.
            updateState {
                it.copy(
                    editorLoading = false,
                    accountType = account?.type ?: "bank",
                    holderName = account?.name.orEmpty(),
                    bankName = account?.bankName.orEmpty(),
                    bankProvince = account?.bankProvince.orEmpty(),
                    bankCity = account?.bankCity.orEmpty(),
                    bankBranch = account?.bankBranch.orEmpty(),
                    accountNumber = account?.number.orEmpty(),
                    isDefault = account?.isDefault == true,
                    verifiedRealName = user?.realName.orEmpty(),
                )
            }
        }
    }

    private fun loadBankNames() {
        // The names come from COMMON_BANK_NAMES with no request, so the loading flag is simply
        // cleared.
        updateState { it.copy(bankNames = COMMON_BANK_NAMES, bankNamesLoading = false) }
    }

    private fun loadRegions() {
        // Regions are fetched once and then kept. A failed fetch stores an empty list, so the next
        // call tries again.
        if (currentState.regions.isNotEmpty() || currentState.loadingRegions) return
        updateState { it.copy(loadingRegions = true) }
        launch {
            val result = userRepository.getAddressRegions()
            updateState {
                it.copy(
                    regions = (result as? ApiResult.Success)?.data.orEmpty(),
                    loadingRegions = false,
                )
            }
        }
    }

    /**
     * Builds the delete target from the editor's current field values, so the editor uses the same
     * confirm and delete path as the list. It does nothing while adding, because editAccountId is
     * null then.
     */
    private fun requestCurrentAccountDelete() {
        val state = currentState
        val accountId = state.editAccountId ?: return
        updateState {
            it.copy(
                deleteTarget = UserAccount(
                    id = accountId,
                    type = state.accountType,
                    name = state.holderName,
                    number = state.accountNumber,
                    bankName = state.bankName.takeIf { state.accountType == "bank" },
                    isDefault = state.isDefault,
                ),
            )
        }
    }

    private fun changeAccountType(value: String) {
        val state = currentState
        // Ignored while anything is loading or saving, and ignored when the type does not change.
        // Switching clears every field, because the two types use different number formats and
        // bank-only fields.
        if (state.editorLoading || state.submitting || state.operationInProgress || value == state.accountType) return
        if (value !in setOf("bank", "alipay")) return
        updateState {
            it.copy(
                accountType = value,
                holderName = "",
                bankName = "",
                bankProvince = "",
                bankCity = "",
                bankBranch = "",
                accountNumber = "",
            )
        }
    }

    /**
     * On success the list is updated in place, with no reload: every account gets isDefault set to
     * whether its id matches, so exactly that one account ends up as the default.
     */
    private fun setDefault(accountId: Long) {
        if (currentState.operationInProgress) return
        launch {
            updateState { it.copy(operationInProgress = true) }
            when (val result = walletRepository.setDefaultAccount(accountId)) {
                is ApiResult.Success -> {
                    updateState {
                        it.copy(
                            accounts = it.accounts.map { account -> account.copy(isDefault = account.id == accountId) },
                            operationInProgress = false,
                        )
                    }
                    sendEffect(BankCardEffect.ShowMessage("已设为默认"))
                }
                is ApiResult.Error -> {
                    updateState { it.copy(operationInProgress = false) }
                    sendEffect(BankCardEffect.ShowMessage(result.message))
                }
                else -> {
                    updateState { it.copy(operationInProgress = false) }
                    sendEffect(BankCardEffect.ShowMessage(NETWORK_ERROR))
                }
            }
        }
    }

    private fun deleteAccount() {
        // Works only after RequestDelete or RequestDeleteCurrent has set a target.
        val target = currentState.deleteTarget ?: return
        if (currentState.operationInProgress) return
        launch {
            updateState { it.copy(operationInProgress = true) }
            // Every outcome below clears deleteTarget, so the confirmation closes whether the
            // delete worked or not. Success removes the account from the local list and sends
            // AccountDeleted, a different effect from a plain message.
            when (val result = walletRepository.deleteAccount(target.id)) {
                is ApiResult.Success -> {
                    updateState {
                        it.copy(
                            accounts = it.accounts.filterNot { account -> account.id == target.id },
                            operationInProgress = false,
                            deleteTarget = null,
                        )
                    }
                    sendEffect(BankCardEffect.AccountDeleted("删除成功"))
                }
                is ApiResult.Error -> {
                    updateState { it.copy(operationInProgress = false, deleteTarget = null) }
                    sendEffect(BankCardEffect.ShowMessage(result.message))
                }
                else -> {
                    updateState { it.copy(operationInProgress = false, deleteTarget = null) }
                    sendEffect(BankCardEffect.ShowMessage("删除失败，请稍后重试"))
                }
            }
        }
    }

    private fun submit() {
        val state = currentState
        // The checks run in order and only the first failing one is shown. For example, an account
        // with no real name reports only that, even when every other field is also empty.
        if (state.submitting || state.editorLoading) return
        val holderName = state.holderName.trim()
        val bankName = state.bankName.trim()
        val accountNumber = state.accountNumber.trim()
        val error = when {
            state.verifiedRealName.isBlank() -> "请先完成实名认证"
            holderName.isBlank() -> "请输入姓名"
            // The trimmed holder name must equal verifiedRealName exactly; verifiedRealName itself
            // is not trimmed.
            holderName != state.verifiedRealName -> "姓名与实名不一致，提现账户需为本人账户"
            state.accountType == "bank" && bankName.isBlank() -> "请输入银行名称"
            // A bank number must be 16 to 19 digits. A 15-digit number fails on length, and "6222
            // 0212 3456 7890" fails because the space is not a digit.
            state.accountType == "bank" &&
                (accountNumber.length !in 16..19 || !accountNumber.all(Char::isDigit)) -> "请输入正确的银行卡号"
            state.accountType == "bank" && state.bankProvince.isBlank() -> "请选择开户省份"
            state.accountType == "bank" && state.bankCity.isBlank() -> "请选择开户城市"
            state.accountType == "bank" && state.bankBranch.isBlank() -> "请输入支行/网点名称"
            // Alipay accounts check only the number format. Bank name, province, city and branch
            // are not required for them.
            state.accountType == "alipay" && !ALIPAY_ACCOUNT.matches(accountNumber) -> "请输入正确的手机号或邮箱"
            else -> null
        }
        if (error != null) {
            sendEffect(BankCardEffect.ShowMessage(error))
            return
        }
        // The request uses the state captured before launch, so fields edited while it is running
        // are not sent.
        launch {
            updateState { it.copy(submitting = true) }
            when (
                val result = walletRepository.saveAccount(
                    type = state.accountType,
                    name = holderName,
                    number = accountNumber,
                    bankName = bankName.takeIf { state.accountType == "bank" }.orEmpty(),
                    isDefault = state.isDefault,
                    id = state.editAccountId,
                    bankProvince = state.bankProvince.trim().takeIf { state.accountType == "bank" },
                    bankCity = state.bankCity.trim().takeIf { state.accountType == "bank" },
                    bankBranch = state.bankBranch.trim().takeIf { state.accountType == "bank" },
                )
            ) {
                is ApiResult.Success -> {
                    updateState { it.copy(submitting = false) }
                    // The success text depends on whether this was an add (no editAccountId) or an
                    // edit.
                    sendEffect(BankCardEffect.Saved(if (state.editAccountId == null) "添加成功" else "保存成功"))
                }
                is ApiResult.Error -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(BankCardEffect.ShowMessage(result.message))
                }
                else -> {
                    updateState { it.copy(submitting = false) }
                    sendEffect(BankCardEffect.ShowMessage(NETWORK_ERROR))
                }
            }
        }
    }

    /**
     * ALIPAY_ACCOUNT must match the whole trimmed string. "13812345678" matches: a 1, then a digit
     * from 3 to 9, then nine more digits. "12812345678" does not match. An e-mail needs a dot
     * somewhere after the @.
     */
    private companion object {
        const val NETWORK_ERROR = "网络异常，请稍后重试"

        // Mainland mobile number or e-mail address
        val ALIPAY_ACCOUNT = Regex("^(1[3-9]\\d{9}|[\\w.-]+@[\\w.-]+\\.\\w+)$")
    }
}

/*
 * Holds a fixed list of common bank names and a cleaner for typed bank card numbers.
 */

internal val COMMON_BANK_NAMES = listOf(
    "中国工商银行",
    "中国农业银行",
    "中国银行",
    "中国建设银行",
    "交通银行",
    "中国邮政储蓄银行",
    "招商银行",
    "中信银行",
    "中国光大银行",
    "华夏银行",
    "中国民生银行",
    "广发银行",
    "平安银行",
    "兴业银行",
    "上海浦东发展银行",
    "浙商银行",
    "渤海银行",
    "恒丰银行",
    "北京银行",
    "上海银行",
    "江苏银行",
    "宁波银行",
    "南京银行",
    "杭州银行",
)

/**
 * Drops every non-digit, then keeps at most 19 digits, e.g. "6222 0200-1234" becomes
 * "622202001234".
 */
internal fun sanitizeBankCardNumber(value: String): String =
    value.filter(Char::isDigit).take(19)
