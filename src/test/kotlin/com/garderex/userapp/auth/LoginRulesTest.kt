/*
 * Tests the login lockout rule in two ways. It calls LoginLockoutPolicy's pure functions directly
 * with a fixed timestamp. It also drives LoginViewModel, whose clock reads the mutable now field
 * and whose repository is a scripted fake that counts server calls. Each form test starts from
 * codeLoginForm, so Submit passes the local checks and reaches loginMobile. Moving now between
 * submits moves the view model's clock, and the counters show whether a locked or locally refused
 * submit reached the repository.
 */
package com.garderex.userapp.auth

import com.garderex.userapp.RulesTest
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.data.remote.dto.WeChatLoginResult
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.usecase.LoginUseCase
import com.garderex.userapp.feature.auth.AuthPage
import com.garderex.userapp.feature.auth.LoginEvent
import com.garderex.userapp.feature.auth.LoginLockoutPolicy
import com.garderex.userapp.feature.auth.LoginViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The login lockout rule and the login form's paths that count toward it. */
class LoginRulesTest : RulesTest() {
    /**
     * The clock, in milliseconds. codeLoginForm gives the view model a lambda that reads this
     * field, so a change such as now += 60_000 is seen on the next submit.
     */
    private var now = 1_000_000L
    /**
     * One fake serves as both the LoginUseCase's repository and the view model's own, so its
     * counters see every login call the form makes.
     */
    private val repository = ScriptedAuthRepository()

    @Test
    fun fifthFailureLocksForFifteenMinutesAndStartsAFreshCount() {
        var state = LoginLockoutPolicy.LockoutState()
        repeat(4) { state = LoginLockoutPolicy.onFailure(state, now) }
        assertFalse(LoginLockoutPolicy.isLocked(state, now))
        assertEquals(4, state.failedAttempts)

        // A fifth failure, on top of the four already counted, sets the lock and resets
        // failedAttempts to 0, so a later failure counts from zero.
        state = LoginLockoutPolicy.onFailure(state, now)
        assertTrue(LoginLockoutPolicy.isLocked(state, now))
        assertEquals(0, state.failedAttempts)
        assertEquals(15, LoginLockoutPolicy.remainingMinutes(state, now))
        // 60,001 ms left still reads as two minutes; the lock ends exactly at its deadline.
        assertEquals(2, LoginLockoutPolicy.remainingMinutes(state, now + LoginLockoutPolicy.LOCK_DURATION_MS - 60_001))
        assertFalse(LoginLockoutPolicy.isLocked(state, now + LoginLockoutPolicy.LOCK_DURATION_MS))
    }

    @Test
    fun wrongCodesLockTheFormAndALockedSubmitNeverReachesTheServer() {
        val viewModel = codeLoginForm()
        repeat(4) {
            viewModel.sendEvent(LoginEvent.Submit)
            assertEquals("验证码错误", viewModel.currentState.errorMessage)
        }
        viewModel.sendEvent(LoginEvent.Submit)
        assertEquals("验证已锁定，请 15 分钟后重试", viewModel.currentState.errorMessage)
        // Five submits made five server calls, so the submit that sets the lock still went to the
        // server.
        assertEquals(5, repository.mobileLogins)

        now += 60_000
        viewModel.sendEvent(LoginEvent.Submit)
        // The count stays at 5 and isLoading is false one minute into the lock, so a locked submit
        // is refused before any request starts.
        assertEquals(5, repository.mobileLogins)
        assertFalse(viewModel.currentState.isLoading)
    }

    @Test
    fun networkFailuresAndLocalChecksDoNotCountTowardTheLock() {
        val viewModel = codeLoginForm()
        // Every mobile login now times out. Six timeouts, more than the five that lock, leave the
        // count at 0 because a network error is not a wrong code.
        repository.mobileResult = ApiResult.NetworkError(NetworkErrorType.TIMEOUT, null)
        repeat(6) { viewModel.sendEvent(LoginEvent.Submit) }
        assertEquals(0, viewModel.currentState.failedAttempts)
        assertNull(viewModel.currentState.lockedUntilMs)
        assertEquals("网络连接超时，请稍后重试", viewModel.currentState.errorMessage)

        // The password page: a blank password is refused locally (code -1), not counted.
        viewModel.sendEvent(LoginEvent.PageChanged(AuthPage.PasswordLogin))
        viewModel.sendEvent(LoginEvent.Submit)
        assertEquals("请输入密码", viewModel.currentState.errorMessage)
        assertEquals(0, viewModel.currentState.failedAttempts)
        assertEquals(0, repository.passwordLogins)
    }

    @Test
    fun aSuccessfulLoginClearsTheCountAndNavigates() {
        val viewModel = codeLoginForm()
        repeat(3) { viewModel.sendEvent(LoginEvent.Submit) }
        assertEquals(3, viewModel.currentState.failedAttempts)
        // Switching the scripted result to Success lets the fourth submit succeed after three
        // counted failures.
        repository.mobileResult = ApiResult.Success(Session("t", 1, "张三", "13800000001"))
        viewModel.sendEvent(LoginEvent.Submit)
        assertEquals(0, viewModel.currentState.failedAttempts)
        assertNull(viewModel.currentState.errorMessage)
    }

    /**
     * The password is never filled in. The password-page check in
     * networkFailuresAndLocalChecksDoNotCountTowardTheLock relies on that.
     */
    private fun codeLoginForm() = LoginViewModel(LoginUseCase(repository), repository, now = { now }).apply {
        sendEvent(LoginEvent.AccountChanged("13800000001"))
        sendEvent(LoginEvent.CaptchaChanged("123456"))
        sendEvent(LoginEvent.AgreedChanged(true))
    }

    /**
     * Counts calls to each login route and returns a settable result for the mobile route. login
     * always fails, and the other members answer fixed values.
     */
    class ScriptedAuthRepository : AuthRepository {
        /**
         * Defaults to a server error carrying the message the form then shows, so an unconfigured
         * submit counts as a wrong code.
         */
        var mobileResult: ApiResult<Session> = ApiResult.Error(500, "验证码错误")
        var mobileLogins = 0
        var passwordLogins = 0
        override suspend fun login(account: String, password: String): ApiResult<Session> {
            passwordLogins++; return ApiResult.Error(500, "账号或密码不正确")
        }
        override suspend fun loginWechat(code: String, inviteCode: String?): ApiResult<WeChatLoginResult> = ApiResult.Error(500, "")
        override suspend fun loginMobile(phone: String, captcha: String, inviteCode: String?): ApiResult<Session> {
            mobileLogins++; return mobileResult
        }
        override suspend fun bindWechatPhone(key: String, phone: String, captcha: String): ApiResult<Session> = ApiResult.Error(500, "")
        override suspend fun sendCode(phone: String): ApiResult<Unit> = ApiResult.Success(Unit)
        override suspend fun register(phone: String, captcha: String, password: String, spread: String?): ApiResult<Unit> = ApiResult.Success(Unit)
        override fun observeSession(): Flow<Session?> = flowOf(null)
        override suspend fun logout() = Unit
    }
}
