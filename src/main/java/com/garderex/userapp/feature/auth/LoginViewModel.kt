/*
 * Drives the login screen: handleEvent receives UI events and either edits form fields in
 * LoginState or starts a flow for password login, SMS code login, registration, password reset, or
 * WeChat login with optional phone binding. Each network flow first validates the form and sets
 * isLoading. It then calls AuthRepository, LoginUseCase or SettingsRepository inside launch and
 * maps the ApiResult back into state plus a one-shot LoginEffect (toast, error or navigation).
 * Credential failures on the two login pages feed LoginLockoutPolicy, whose failedAttempts and
 * lockedUntilMs live in the state, while every other failure goes through onTransientError. A
 * single countdownJob ticks codeCountdown after any code is sent.
 */
package com.garderex.userapp.feature.auth

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.platform.WeChatAuth
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.WeChatLoginResult
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.usecase.LoginUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * settingsRepository may be null, in which case password reset reports an error without calling
 * the network; now is the clock used for every lockout decision, so a fixed lambda makes lock
 * timing reproducible.
 */
class LoginViewModel(
    private val loginUseCase: LoginUseCase,
    private val authRepository: AuthRepository,
    private val settingsRepository: SettingsRepository? = null,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val now: () -> Long = { currentTimeMillis() }
) : MviViewModel<LoginState, LoginEvent, LoginEffect>(
    initialState = LoginState(),
    dispatchers = dispatchers
) {
    // Holds the one running countdown, shared by the login code and the WeChat bind code, so
    // starting a new countdown cancels the old one.
    private var countdownJob: Job? = null

    // Every text-field edit also clears errorMessage so a stale error disappears as the user
    // types; AgreedChanged leaves it untouched, and TabChanged is mapped onto a page (Account to
    // PasswordLogin, anything else to CodeLogin).
    override fun handleEvent(event: LoginEvent) {
        when (event) {
            is LoginEvent.PageChanged -> switchPage(event.page)
            is LoginEvent.TabChanged -> switchPage(
                if (event.tab == LoginTab.Account) AuthPage.PasswordLogin else AuthPage.CodeLogin
            )
            is LoginEvent.AccountChanged -> updateState { it.copy(account = event.value, errorMessage = null) }
            is LoginEvent.PasswordChanged -> updateState { it.copy(password = event.value, errorMessage = null) }
            is LoginEvent.ConfirmPasswordChanged -> updateState { it.copy(confirmPassword = event.value, errorMessage = null) }
            is LoginEvent.CaptchaChanged -> updateState { it.copy(captcha = event.value, errorMessage = null) }
            is LoginEvent.InviteCodeChanged -> updateState { it.copy(inviteCode = event.value, errorMessage = null) }
            is LoginEvent.AgreedChanged -> updateState { it.copy(agreed = event.value) }
            LoginEvent.SendCode -> sendCode()
            LoginEvent.Submit -> submit()
            LoginEvent.OpenPrivacy -> sendEffect(LoginEffect.OpenPrivacy)
            LoginEvent.WeChatQuickLogin -> loginWechat()
            is LoginEvent.WeChatBindPhoneChanged ->
                updateState { it.copy(wechatBindPhone = event.value, errorMessage = null) }
            is LoginEvent.WeChatBindCaptchaChanged ->
                updateState { it.copy(wechatBindCaptcha = event.value, errorMessage = null) }
            LoginEvent.SendWechatBindCode -> sendWechatBindCode()
            LoginEvent.SubmitWechatBind -> submitWechatBind()
            // Clearing wechatBindKey makes submitWechatBind return at once until a new
            // NeedPhoneBinding arrives; the typed bind phone survives but the bind code is
            // dropped.
            LoginEvent.DismissWechatBind ->
                updateState { it.copy(isLoading = false, wechatBindKey = null, wechatBindCaptcha = "") }
        }
    }

    // Flow: agreement check, in-flight guard, authorize with the platform, exchange the code with
    // the server, then either finish login or stash the binding key so the bind form can complete
    // it.
    private fun loginWechat() {
        if (!currentState.agreed) {
            sendEffect(LoginEffect.ShowToast("请阅读并同意用户协议和隐私政策"))
            return
        }
        // Ignores repeated taps while a request is running; this check comes after the agreement
        // toast so an unchecked box always gets feedback.
        if (currentState.isLoading) return

        updateState { it.copy(isLoading = true, errorMessage = null) }
        launch {
            val authResult = WeChatAuth.authorize()
            // A failed authorization ends the flow here, so getOrThrow below only ever runs on a
            // success.
            authResult.exceptionOrNull()?.let { e ->
                onTransientError(e.message.toSafeUserMessage("微信授权失败"))
                return@launch
            }
            val code = authResult.getOrThrow()
            // A blank or whitespace-only invite code is sent as null rather than as an empty
            // string.
            val inviteCode = currentState.inviteCode.trim().takeIf { it.isNotBlank() }
            when (val result = authRepository.loginWechat(code, inviteCode)) {
                is ApiResult.Success -> when (val outcome = result.data) {
                    is WeChatLoginResult.LoggedIn -> onLoginSuccess()
                    is WeChatLoginResult.NeedPhoneBinding ->
                        // Show the bind form; pre-fill the phone only when the account field
                        // already holds a valid phone number.
                        updateState {
                            val prefill = it.account.takeIf { v -> PHONE_REGEX.matches(v) }.orEmpty()
                            // isLoading is released because the flow now waits for the user to
                            // enter a phone and code, not for a network reply.
                            it.copy(isLoading = false, wechatBindKey = outcome.key, wechatBindPhone = prefill)
                        }
                }
                is ApiResult.Error -> onTransientError(result.message.ifBlank { "微信登录失败" })
                is ApiResult.NetworkError -> onTransientError(errorMessageFor(result))
                else -> onTransientError("微信登录失败，请稍后重试")
            }
        }
    }

    // Validates the bind phone rather than the account field, and reuses the same countdown as
    // sendCode, so an active countdown from either path blocks both.
    private fun sendWechatBindCode() {
        val phone = currentState.wechatBindPhone.trim()
        if (!PHONE_REGEX.matches(phone)) {
            sendEffect(LoginEffect.ShowToast("请输入正确的手机号码"))
            return
        }
        // No request is sent while isCounting is set; the countdown is the only throttle on
        // re-sending.
        if (currentState.isCounting) return

        launch {
            when (val result = authRepository.sendCode(phone)) {
                is ApiResult.Success -> {
                    sendEffect(LoginEffect.ShowToast("验证码已发送"))
                    // The countdown starts only after the server accepts the send, so a failed
                    // send can be retried immediately.
                    startCountdown()
                }
                is ApiResult.Error -> sendEffect(LoginEffect.ShowToast(result.message.ifBlank { "发送失败" }))
                is ApiResult.NetworkError -> sendEffect(LoginEffect.ShowToast(errorMessageFor(result)))
                else -> sendEffect(LoginEffect.ShowToast("发送失败，请稍后重试"))
            }
        }
    }

    // Checks run in a fixed order: missing key ends silently, then phone format, then a six-digit
    // code, then the in-flight guard; only the first failing check is reported.
    private fun submitWechatBind() {
        val key = currentState.wechatBindKey ?: return
        val phone = currentState.wechatBindPhone.trim()
        val captcha = currentState.wechatBindCaptcha.trim()
        if (!PHONE_REGEX.matches(phone)) {
            sendEffect(LoginEffect.ShowToast("请输入正确的手机号码"))
            return
        }
        if (!CAPTCHA_REGEX.matches(captcha)) {
            sendEffect(LoginEffect.ShowToast("请输入正确的验证码"))
            return
        }
        if (currentState.isLoading) return

        updateState { it.copy(isLoading = true, errorMessage = null) }
        launch {
            when (val result = authRepository.bindWechatPhone(key, phone, captcha)) {
                is ApiResult.Success -> onLoginSuccess()
                is ApiResult.Error -> onTransientError(result.message.ifBlank { "绑定手机号失败" })
                is ApiResult.NetworkError -> onTransientError(errorMessageFor(result))
                else -> onTransientError("绑定手机号失败，请稍后重试")
            }
        }
    }

    // Example from PasswordLogin to Register: tab becomes Account, password is cleared because the
    // page changes and is not CodeLogin, confirmPassword is cleared, captcha is cleared because
    // the target is not PasswordLogin, and agreed is kept. Going to CodeLogin keeps the password;
    // going to ForgotPassword resets agreed to false. Any page switch also drops isLoading.
    private fun switchPage(page: AuthPage) {
        updateState {
            it.copy(
                page = page,
                tab = if (page == AuthPage.CodeLogin) LoginTab.Mobile else LoginTab.Account,
                password = if (page == AuthPage.CodeLogin || it.page == page) it.password else "",
                confirmPassword = "",
                captcha = if (page == AuthPage.PasswordLogin) it.captcha else "",
                agreed = if (page == AuthPage.ForgotPassword) false else it.agreed,
                isLoading = false,
                errorMessage = null
            )
        }
    }

    // Empty input gets its own toast before the format check, so "" and "123" produce different
    // messages.
    private fun sendCode() {
        val phone = currentState.account.trim()
        if (phone.isEmpty()) {
            sendEffect(LoginEffect.ShowToast("请填写手机号码"))
            return
        }
        if (!PHONE_REGEX.matches(phone)) {
            sendEffect(LoginEffect.ShowToast("请输入正确的手机号码"))
            return
        }
        if (currentState.isCounting) return

        launch {
            when (val result = authRepository.sendCode(phone)) {
                is ApiResult.Success -> {
                    sendEffect(LoginEffect.ShowToast("验证码已发送"))
                    startCountdown()
                }
                is ApiResult.Error -> sendEffect(
                    LoginEffect.ShowToast(result.message.ifBlank { "发送失败" })
                )
                is ApiResult.NetworkError -> sendEffect(LoginEffect.ShowToast(errorMessageFor(result)))
                else -> sendEffect(LoginEffect.ShowToast(GENERIC_ERROR))
            }
        }
    }

    // Example: the value is set to 60, then one second later 59, and so on; after the sixtieth
    // tick it reaches 0 and the loop exits. coerceAtLeast keeps it from going negative if the
    // state was lowered elsewhere.
    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = launch {
            updateState { it.copy(codeCountdown = COUNTDOWN_SECONDS) }
            // The loop condition re-reads the live state each second, so anything that sets
            // codeCountdown to 0 ends the loop after the current delay.
            while (currentState.codeCountdown > 0) {
                delay(1_000)
                updateState { it.copy(codeCountdown = (it.codeCountdown - 1).coerceAtLeast(0)) }
            }
        }
    }

    private fun submit() {
        // The time is read once, so the lock check, the locked message and any recorded failure
        // all use the same instant.
        val currentTime = now()
        // ForgotPassword is the only page that skips the agreement check; switchPage also clears
        // agreed when entering it.
        if (currentState.page != AuthPage.ForgotPassword && !currentState.agreed) {
            sendEffect(LoginEffect.ShowToast("请阅读并同意用户协议和隐私政策"))
            return
        }

        // Register and ForgotPassword are dispatched before the lockout check, so only CodeLogin
        // and PasswordLogin are subject to the lock.
        when (currentState.page) {
            AuthPage.Register -> submitRegister()
            AuthPage.ForgotPassword -> submitPasswordReset()
            else -> {
                // The lock is checked before the isLoading guard, so a locked user always sees the
                // remaining minutes.
                if (currentState.isLockedAt(currentTime)) {
                    sendEffect(LoginEffect.ShowError(lockedMessage(currentTime)))
                    return
                }
                if (currentState.isLoading) return

                when (currentState.page) {
                    AuthPage.CodeLogin -> submitMobile(currentTime)
                    AuthPage.PasswordLogin -> submitAccount(currentTime)
                    else -> Unit
                }
            }
        }
    }

    /** Shared form checks for register + forgot-password (phone + captcha + new password). */
    private fun validateCredentialForm(): String? {
        // Returns the first failing rule's message, or null when all pass. Example: account
        // 13812345678 with captcha 12345 fails at the six-digit captcha rule. The password is not
        // trimmed, and its length is checked before its content, so "abcdef" passes the 6..18
        // length rule and then fails the digit-and-letter rule.
        val account = currentState.account.trim()
        val captcha = currentState.captcha.trim()
        if (account.isEmpty()) return "请填写手机号码"
        if (!PHONE_REGEX.matches(account)) return "请输入正确的手机号码"
        if (captcha.isEmpty()) return "请填写验证码"
        if (!CAPTCHA_REGEX.matches(captcha)) return "请输入正确的验证码"
        if (currentState.password.isBlank()) return "请填写密码"
        if (currentState.password.length !in 6..18) return "密码长度必须为6-18位"
        if (!PASSWORD_REGEX.matches(currentState.password)) return "密码必须同时包含数字和字母"
        if (currentState.confirmPassword.isBlank()) return "请再次输入密码"
        if (currentState.password != currentState.confirmPassword) return "两次密码不一致"
        return null
    }

    private fun submitRegister() {
        validateCredentialForm()?.let { message ->
            sendEffect(LoginEffect.ShowToast(message))
            return
        }
        if (currentState.isLoading) return

        // isLoading is set before launch so a second Submit arriving before the coroutine runs is
        // rejected by the guard above.
        updateState { it.copy(isLoading = true, errorMessage = null) }
        launch {
            val phone = currentState.account.trim()
            val code = currentState.captcha.trim()
            val password = currentState.password
            // A blank invite code is sent as null, the same rule used by the WeChat and mobile
            // flows.
            val inviteCode = currentState.inviteCode.trim().takeIf { it.isNotBlank() }
            when (val result = authRepository.register(phone, code, password, inviteCode)) {
                is ApiResult.Success -> {
                    val phone = currentState.account.trim()
                    // Success moves to PasswordLogin with the phone as account and the password
                    // left in place. agreed is reset, so the user must agree again before logging
                    // in.
                    updateState {
                        it.copy(
                            page = AuthPage.PasswordLogin,
                            tab = LoginTab.Account,
                            account = phone,
                            confirmPassword = "",
                            captcha = "",
                            agreed = false,
                            isLoading = false
                        )
                    }
                    sendEffect(LoginEffect.ShowToast("注册成功，请登录"))
                }
                is ApiResult.Error -> onTransientError(result.message.ifBlank { "注册失败" })
                is ApiResult.NetworkError -> onTransientError(errorMessageFor(result))
                else -> onTransientError("注册失败，请稍后重试")
            }
        }
    }

    private fun submitPasswordReset() {
        validateCredentialForm()?.let { message ->
            sendEffect(LoginEffect.ShowToast(message))
            return
        }
        // With no repository, an error effect is sent and no state changes; the form keeps its
        // values.
        val repository = settingsRepository ?: run {
            sendEffect(LoginEffect.ShowError("密码重置服务暂不可用"))
            return
        }
        if (currentState.isLoading) return

        updateState { it.copy(isLoading = true, errorMessage = null) }
        launch {
            val phone = currentState.account.trim()
            val password = currentState.password
            val code = currentState.captcha.trim()
            // The argument order here is phone, password, code, unlike register's phone, code,
            // password.
            when (val result = repository.resetLoginPassword(phone, password, code)) {
                is ApiResult.Success -> {
                    val phone = currentState.account.trim()
                    updateState {
                        it.copy(
                            page = AuthPage.PasswordLogin,
                            tab = LoginTab.Account,
                            account = phone,
                            confirmPassword = "",
                            captcha = "",
                            agreed = false,
                            isLoading = false
                        )
                    }
                    sendEffect(LoginEffect.ShowToast("密码重置成功，请登录"))
                }
                is ApiResult.Error -> onTransientError(result.message.ifBlank { "重置失败" })
                is ApiResult.NetworkError -> onTransientError(errorMessageFor(result))
                else -> onTransientError("重置失败，请稍后重试")
            }
        }
    }

    // Runs the same empty-then-format checks as sendCode, plus the six-digit code check; the
    // isLoading guard has already run in submit.
    private fun submitMobile(now: Long) {
        val phone = currentState.account.trim()
        val captcha = currentState.captcha.trim()
        if (phone.isEmpty()) {
            sendEffect(LoginEffect.ShowToast("请填写手机号码"))
            return
        }
        if (!PHONE_REGEX.matches(phone)) {
            sendEffect(LoginEffect.ShowToast("请输入正确的手机号码"))
            return
        }
        if (captcha.isEmpty()) {
            sendEffect(LoginEffect.ShowToast("请填写验证码"))
            return
        }
        if (!CAPTCHA_REGEX.matches(captcha)) {
            sendEffect(LoginEffect.ShowToast("请输入正确的验证码"))
            return
        }

        updateState { it.copy(isLoading = true, errorMessage = null) }
        // handleLoginResult receives the now captured in submit, so the lockout is computed
        // against the time of the tap rather than the time of the reply.
        launch {
            val inviteCode = currentState.inviteCode.trim().takeIf { it.isNotBlank() }
            val result = authRepository.loginMobile(phone, captcha, inviteCode)
            handleLoginResult(result, now)
        }
    }

    private fun submitAccount(now: Long) {
        // Account and password go to LoginUseCase as typed, untrimmed; no form checks run in this
        // view model for this page.
        updateState { it.copy(isLoading = true, errorMessage = null) }
        launch {
            val params = LoginUseCase.Params(
                currentState.account,
                currentState.password
            )
            val result = loginUseCase(params)
            handleLoginResult(result, now)
        }
    }

    // Only ApiResult.Error counts as a credential failure; network errors and any other variant
    // are transient and leave the lockout counters unchanged.
    private fun handleLoginResult(result: ApiResult<*>, now: Long) {
        when (result) {
            is ApiResult.Success<*> -> onLoginSuccess()
            is ApiResult.Error -> onLoginError(result, now)
            is ApiResult.NetworkError -> onTransientError(errorMessageFor(result))
            else -> onTransientError(GENERIC_ERROR)
        }
    }

    private fun onLoginSuccess() {
        // Takes the policy's reset values, so a success clears both failedAttempts and
        // lockedUntilMs in state.
        val state = LoginLockoutPolicy.onSuccess()
        updateState {
            it.copy(
                isLoading = false,
                errorMessage = null,
                failedAttempts = state.failedAttempts,
                lockedUntilMs = state.lockedUntilMs
            )
        }
        sendEffect(LoginEffect.NavigateToHome)
    }

    private fun onLoginError(error: ApiResult.Error, now: Long) {
        // An error with code -1 is treated as transient and never increments failedAttempts; every
        // other code counts toward the lock.
        if (error.code == -1) {
            onTransientError(error.message)
        } else {
            recordCredentialFailure(now, error.message)
        }
    }

    // Builds the policy input from the current counters, asks the policy for the next state at
    // now, and picks the lock message if that state is locked, otherwise the server text or
    // INVALID_CREDENTIAL_ERROR when blank.
    private fun recordCredentialFailure(now: Long, serverMessage: String) {
        val updated = LoginLockoutPolicy.onFailure(
            LoginLockoutPolicy.LockoutState(
                failedAttempts = currentState.failedAttempts,
                lockedUntilMs = currentState.lockedUntilMs
            ),
            now
        )
        val message = if (LoginLockoutPolicy.isLocked(updated, now)) {
            // updated.lockedUntilMs is passed explicitly because currentState still holds the old
            // value until updateState below runs; the default argument would read the stale lock
            // time.
            lockedMessage(now, updated.lockedUntilMs)
        } else {
            serverMessage.ifBlank { INVALID_CREDENTIAL_ERROR }
        }
        updateState {
            it.copy(
                isLoading = false,
                errorMessage = message,
                failedAttempts = updated.failedAttempts,
                lockedUntilMs = updated.lockedUntilMs
            )
        }
        // The message is both stored in errorMessage and sent as a one-shot effect, matching
        // onTransientError.
        sendEffect(LoginEffect.ShowError(message))
    }

    /**
     * Shows an error that does not count toward the account lockout.
     */
    private fun onTransientError(message: String) {
        // Clears isLoading so the guards in the submit paths accept the next attempt.
        updateState { it.copy(isLoading = false, errorMessage = message) }
        sendEffect(LoginEffect.ShowError(message))
    }

    // The default reads the lock time from state at call time; remainingMinutes turns it and now
    // into the whole-minute count shown in the message.
    private fun lockedMessage(now: Long, lockedUntilMs: Long? = currentState.lockedUntilMs): String {
        val remaining = LoginLockoutPolicy.remainingMinutes(
            LoginLockoutPolicy.LockoutState(lockedUntilMs = lockedUntilMs),
            now
        )
        return "验证已锁定，请 $remaining 分钟后重试"
    }

    // The when has no else branch, so a new NetworkErrorType value stops compilation until it is
    // given a message here; UNKNOWN has the same text as GENERIC_ERROR.
    private fun errorMessageFor(error: ApiResult.NetworkError): String = when (error.type) {
        NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
        NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
        NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
        NetworkErrorType.UNKNOWN -> "登录失败，请稍后重试"
    }

    companion object {
        const val COUNTDOWN_SECONDS = 60
        const val GENERIC_ERROR = "登录失败，请稍后重试"
        const val INVALID_CREDENTIAL_ERROR = "账号或密码错误，请重新输入"
        /**
         * Accepts exactly 11 digits that start with 1 followed by a digit from 3 to 9, so
         * 13812345678 matches and 12812345678 does not.
         */
        private val PHONE_REGEX = Regex("^1[34-9]\\d{9}$")
        /**
         * Exactly six digits; shared by code login, registration, password reset and WeChat
         * binding.
         */
        private val CAPTCHA_REGEX = Regex("^\\d{6}$")
        // Requires at least one digit and one letter.
        private val PASSWORD_REGEX = Regex("^(?=.*\\d)(?=.*[a-zA-Z]).+$")
    }
}
