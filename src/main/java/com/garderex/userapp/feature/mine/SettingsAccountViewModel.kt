/*
 * Chooses the cancellation agreement HTML and orders customer service teams for display.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.CustomerServiceTeam
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private const val CANCEL_ACCOUNT_AGREEMENT_FALLBACK_HTML = """
    <p><strong>账号注销说明</strong></p>
    <p>注销后账号将无法恢复，余额、订单及相关权益可能无法继续使用。</p>
    <p>您有权申请注销本APP账号，可联系客服进行注销，账号注销后，我们将在15个工作日内删除您的个人信息或进行匿名化处理（法律法规要求留存的除外）。</p>
"""

/**
 * Blank or whitespace-only remote content falls back to the bundled agreement HTML.
 */
fun resolveCancelAccountAgreementHtml(remoteContent: String): String =
    remoteContent.takeIf { it.isNotBlank() } ?: CANCEL_ACCOUNT_AGREEMENT_FALLBACK_HTML

fun List<CustomerServiceTeam>.sortedForCustomerServiceDisplay(): List<CustomerServiceTeam> {
    fun rank(name: String): Int = when {
        name.contains("销售") -> 0
        name.contains("回收") -> 1
        name.contains("技术") -> 2
        else -> 3
    }
    // Stable sort keeps equal-rank teams in input order; unmatched names rank 3, last.
    return sortedWith(compareBy { rank(it.name) })
}

/*
 * Drives the account settings screen: loading the user's phone number, sending an SMS code with a
 * resend countdown, changing the login or pay password, listing customer service teams, and
 * cancelling the account. Screen input arrives as events in handleEvent. Each event either edits
 * the single state object directly or starts a coroutine that calls one of the three repositories.
 * The coroutine then writes the result back to state or emits one-shot effects such as toasts and
 * navigation signals. The phone number loaded at construction is shared by sendCode and
 * submitPassword, so neither runs until it holds a valid mobile number, and busy flags in state
 * ignore repeated taps while a request is in flight.
 */
class SettingsAccountViewModel(
    private val settingsRepository: SettingsRepository,
    private val userRepository: UserRepository,
    private val authRepository: AuthRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<SettingsAccountState, SettingsAccountEvent, SettingsAccountEffect>(
    initialState = SettingsAccountState(),
    dispatchers = dispatchers
) {
    /**
     * Holds the running countdown so that a new successful send cancels the old ticker before
     * starting another; only startCountdown writes it.
     */
    private var countdownJob: Job? = null

    /**
     * True while a send-code request is pending, so repeated taps do not send another SMS.
     */
    private var sendingCode = false

    init {
        // Queues the profile load at construction so the phone number needed by sendCode and
        // submitPassword is fetched before the user acts.
        sendEvent(SettingsAccountEvent.LoadProfile)
    }

    override fun handleEvent(event: SettingsAccountEvent) {
        // Text changes are truncated rather than rejected: captcha and pay password keep at most 6
        // characters and login passwords at most 18, so a pasted 20-character login password is
        // stored as its first 18 and validation never sees an over-long value.
        when (event) {
            SettingsAccountEvent.LoadProfile -> loadProfile()
            is SettingsAccountEvent.SelectPasswordTab -> updateState { it.copy(passwordTab = event.tab) }
            is SettingsAccountEvent.CaptchaChanged -> updateState { it.copy(captcha = event.value.take(6)) }
            is SettingsAccountEvent.LoginPasswordChanged -> updateState { it.copy(loginPassword = event.value.take(18)) }
            is SettingsAccountEvent.LoginPasswordRepeatChanged -> updateState { it.copy(loginPasswordRepeat = event.value.take(18)) }
            is SettingsAccountEvent.PayPasswordChanged -> updateState { it.copy(payPassword = event.value.take(6)) }
            is SettingsAccountEvent.PayPasswordRepeatChanged -> updateState { it.copy(payPasswordRepeat = event.value.take(6)) }
            SettingsAccountEvent.SendCode -> sendCode()
            SettingsAccountEvent.SubmitPassword -> submitPassword()
            SettingsAccountEvent.LoadCustomerTeams -> loadCustomerTeams(forceRefresh = false)
            SettingsAccountEvent.RefreshCustomerTeams -> loadCustomerTeams(forceRefresh = true)
            is SettingsAccountEvent.SelectCustomerTeam -> {
                // A team with a blank code cannot open a chat, so a toast is shown instead of the
                // OpenCustomerChat effect and the return leaves handleEvent early.
                if (event.team.code.isBlank()) {
                    sendEffect(SettingsAccountEffect.ShowToast("客服会话编号为空，请稍后重试"))
                    return
                }
                sendEffect(SettingsAccountEffect.OpenCustomerChat(event.team))
            }
            SettingsAccountEvent.LoadCancelAgreement -> loadCancelAgreement()
            SettingsAccountEvent.ConfirmCancelAccount -> confirmCancelAccount()
        }
    }

    private fun loadProfile() {
        launch {
            // On success a null phone becomes an empty string, which phoneValid rejects, so later
            // sends and submits show the re-login toast instead of calling the server.
            when (val result = userRepository.getProfile()) {
                is ApiResult.Success -> updateState { it.copy(phone = result.data.phone.orEmpty()) }
                is ApiResult.Error -> sendEffect(SettingsAccountEffect.ShowToast(result.message))
                is ApiResult.NetworkError, is ApiResult.Exception -> sendEffect(SettingsAccountEffect.ShowToast("用户信息加载失败"))
            }
        }
    }

    private fun sendCode() {
        val phone = currentState.phone
        if (!phoneValid(phone)) {
            sendEffect(SettingsAccountEffect.ShowToast("手机号获取失败，请重新登录"))
            return
        }
        // The countdown only starts after a successful reply, so this check ignores taps during a
        // running countdown, and sendingCode ignores taps made while a send is still pending.
        if (currentState.countdown > 0 || sendingCode) return
        sendingCode = true
        launch {
            val result = authRepository.sendCode(phone)
            sendingCode = false
            when (result) {
                is ApiResult.Success -> {
                    sendEffect(SettingsAccountEffect.ShowToast("验证码已发送"))
                    startCountdown()
                }
                is ApiResult.Error -> sendEffect(SettingsAccountEffect.ShowToast(result.message))
                is ApiResult.NetworkError, is ApiResult.Exception -> sendEffect(SettingsAccountEffect.ShowToast("发送失败，请稍后重试"))
            }
        }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        // The coroutine sets 60, then subtracts 1 after each one-second delay; after 60 ticks the
        // value reaches 0, the loop exits and sendCode accepts taps again.
        countdownJob = launch {
            updateState { it.copy(countdown = 60) }
            while (currentState.countdown > 0) {
                delay(1000)
                updateState { it.copy(countdown = it.countdown - 1) }
            }
        }
    }

    private fun submitPassword() {
        // The submitting flag is set before the request and cleared after it, so taps during a
        // request return here.
        if (currentState.submitting) return
        val phone = currentState.phone
        if (!phoneValid(phone)) {
            sendEffect(SettingsAccountEffect.ShowToast("手机号获取失败，请重新登录"))
            return
        }
        // Only the fields of the active tab are validated, and the message of the first failing
        // rule becomes the toast.
        val error = when (currentState.passwordTab) {
            PasswordEditTab.LOGIN -> validateLoginPassword()
            PasswordEditTab.PAY -> validatePayPassword()
        }
        if (error != null) {
            sendEffect(SettingsAccountEffect.ShowToast(error))
            return
        }

        updateState { it.copy(submitting = true) }
        launch {
            // The tab and field values are read from state again inside the coroutine, at the
            // moment the request is built.
            val result = when (currentState.passwordTab) {
                PasswordEditTab.LOGIN -> {
                    settingsRepository.resetLoginPassword(
                        phone,
                        currentState.loginPassword,
                        currentState.captcha
                    )
                }
                // The pay password request sends no captcha, so the captcha field matters only on
                // the login tab.
                PasswordEditTab.PAY -> {
                    settingsRepository.updatePayPassword(
                        phone,
                        currentState.payPassword
                    )
                }
            }
            // Cleared before branching on the result, so every outcome, errors included, allows
            // another submit.
            updateState { it.copy(submitting = false) }
            when (result) {
                is ApiResult.Success -> {
                    sendEffect(SettingsAccountEffect.ShowToast("修改成功"))
                    // The toast is emitted before PasswordUpdated, so the message is queued before
                    // whatever the screen does on that signal.
                    sendEffect(SettingsAccountEffect.PasswordUpdated)
                }
                is ApiResult.Error -> sendEffect(SettingsAccountEffect.ShowToast(result.message))
                is ApiResult.NetworkError, is ApiResult.Exception -> sendEffect(SettingsAccountEffect.ShowToast("修改失败，请稍后重试"))
            }
        }
    }

    private fun validateLoginPassword(): String? {
        val state = currentState
        if (state.captcha.isBlank()) return "请填写验证码"
        if (state.loginPassword.isBlank()) return "请填写密码"
        // Because input is already cut to 18 characters, in practice this rejects only passwords
        // shorter than 6.
        if (state.loginPassword.length !in 6..18) return "密码长度必须为6-18位"
        // The two lookaheads require at least one digit and one ASCII letter anywhere in the
        // string: abc123 passes, while 123456 and abcdef fail.
        if (!Regex("(?=.*\\d)(?=.*[a-zA-Z]).+").matches(state.loginPassword)) return "密码必须同时包含数字和字母"
        if (state.loginPassword != state.loginPasswordRepeat) return "两次密码不一致"
        return null
    }

    private fun validatePayPassword(): String? {
        val state = currentState
        // Only length and equality are checked here, not that the characters are digits.
        if (state.payPassword.length != 6) return "密码长度必须为6位"
        if (state.payPassword != state.payPasswordRepeat) return "两次密码不一致"
        return null
    }

    private fun loadCustomerTeams(forceRefresh: Boolean) {
        // Skips while either kind of load is running, and skips a plain load once a list has
        // loaded; a refresh bypasses only the loaded check.
        if (
            currentState.loadingCustomerTeams ||
            currentState.refreshingCustomerTeams ||
            (currentState.customerLoaded && !forceRefresh)
        ) {
            return
        }
        // Separate flags let the screen tell a first load from a refresh; both clear the previous
        // error.
        updateState {
            if (forceRefresh) {
                it.copy(refreshingCustomerTeams = true, customerTeamsError = null)
            } else {
                it.copy(loadingCustomerTeams = true, customerTeamsError = null)
            }
        }
        launch {
            when (val result = settingsRepository.getCustomerServiceTeams()) {
                is ApiResult.Success -> updateState {
                    it.copy(
                        customerTeams = result.data.sortedForCustomerServiceDisplay(),
                        loadingCustomerTeams = false,
                        refreshingCustomerTeams = false,
                        customerLoaded = true,
                        customerTeamsError = null
                    )
                }
                is ApiResult.Error -> {
                    // customerLoaded goes back to false so the next plain load retries. The inline
                    // error is set only when no teams are shown, so a failed refresh keeps the old
                    // list and reports only through the toast.
                    updateState {
                        it.copy(
                            loadingCustomerTeams = false,
                            refreshingCustomerTeams = false,
                            customerLoaded = false,
                            customerTeamsError = if (it.customerTeams.isEmpty()) result.message else null
                        )
                    }
                    sendEffect(SettingsAccountEffect.ShowToast(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState {
                        it.copy(
                            loadingCustomerTeams = false,
                            refreshingCustomerTeams = false,
                            customerLoaded = false,
                            customerTeamsError = if (it.customerTeams.isEmpty()) "客服列表加载失败" else null
                        )
                    }
                    sendEffect(SettingsAccountEffect.ShowToast("客服列表加载失败"))
                }
                else -> updateState {
                    // Any other result clears the busy flags like the failures above but shows no
                    // toast.
                    it.copy(
                        loadingCustomerTeams = false,
                        refreshingCustomerTeams = false,
                        customerLoaded = false,
                        customerTeamsError = if (it.customerTeams.isEmpty()) "客服列表加载失败" else null
                    )
                }
            }
        }
    }

    private fun loadCancelAgreement() {
        // The agreement is fetched at most once: after non-blank HTML is stored, later requests
        // return here, while a failure leaves it blank so the next request retries.
        if (currentState.loadingCancelAgreement || currentState.cancelAgreementHtml.isNotBlank()) return
        updateState { it.copy(loadingCancelAgreement = true) }
        launch {
            when (val result = settingsRepository.getAgreement("cancel_account_notice")) {
                is ApiResult.Success -> updateState {
                    it.copy(
                        cancelAgreementHtml = resolveCancelAccountAgreementHtml(result.data.content),
                        loadingCancelAgreement = false
                    )
                }
                is ApiResult.Error -> {
                    updateState { it.copy(loadingCancelAgreement = false) }
                    sendEffect(SettingsAccountEffect.ShowToast(result.message))
                }
                is ApiResult.NetworkError, is ApiResult.Exception -> {
                    updateState { it.copy(loadingCancelAgreement = false) }
                    sendEffect(SettingsAccountEffect.ShowToast("注销协议加载失败"))
                }
            }
        }
    }

    /**
     * The cancelling flag guards against repeated confirms while the request runs.
     */
    private fun confirmCancelAccount() {
        if (currentState.cancellingAccount) return
        updateState { it.copy(cancellingAccount = true) }
        launch {
            when (val result = settingsRepository.cancelAccount()) {
                is ApiResult.Success -> {
                    // Logs out before emitting AccountCancelled. cancellingAccount is left true on
                    // success, so any further confirm events are ignored for the rest of this view
                    // model's life.
                    authRepository.logout()
                    sendEffect(SettingsAccountEffect.ShowToast("账号已注销"))
                    sendEffect(SettingsAccountEffect.AccountCancelled)
                }
                is ApiResult.Error -> {
                    // Failures clear the flag so the user can confirm again.
                    updateState { it.copy(cancellingAccount = false) }
                    sendEffect(SettingsAccountEffect.ShowToast(result.message))
                }
                is ApiResult.NetworkError, is ApiResult.Exception -> {
                    updateState { it.copy(cancellingAccount = false) }
                    sendEffect(SettingsAccountEffect.ShowToast("注销失败，请稍后重试"))
                }
            }
        }
    }

    // 11-digit mobile number starting with 1 and a second digit 3-9
    private fun phoneValid(phone: String): Boolean {
        // For example, 13812345678 matches, 12812345678 fails on its second digit, and a 10-digit
        // number fails the length check.
        return Regex("^1[3-9]\\d{9}$").matches(phone)
    }
}
