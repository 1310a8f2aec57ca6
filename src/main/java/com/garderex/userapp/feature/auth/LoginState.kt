package com.garderex.userapp.feature.auth

import com.garderex.userapp.core.mvi.UiState

/**
 * 登录流程状态。
 */
data class LoginState(
    val page: AuthPage = AuthPage.CodeLogin,
    val tab: LoginTab = LoginTab.Mobile,
    val account: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val captcha: String = "",
    val inviteCode: String = "",
    val agreed: Boolean = false,
    val codeCountdown: Int = 0,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    /** 累计登录失败次数。 */
    val failedAttempts: Int = 0,
    /** 锁定截止时间戳（毫秒）：null = 未锁定；> now = 已锁定。 */
    val lockedUntilMs: Long? = null,
    /** 微信登录补绑手机号的 key：null 表示未进入补手机号 + 验证码流程。 */
    val wechatBindKey: String? = null,
    val wechatBindPhone: String = "",
    val wechatBindCaptcha: String = "",
) : UiState {
    /** 当前时间是否在锁定窗口内。 */
    fun isLockedAt(nowMs: Long): Boolean =
        lockedUntilMs != null && nowMs < lockedUntilMs
    /** 是否处于验证码倒计时中。 */
    val isCounting: Boolean get() = codeCountdown > 0
}
