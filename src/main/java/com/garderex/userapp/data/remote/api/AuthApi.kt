/*
 * Declares suspending authentication calls: password, phone-captcha and WeChat logins,
 * registration, code sending and logout. Every login except WeChat resolves to a domain Session.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.WeChatLoginResult
import com.garderex.userapp.domain.model.Session

// ── Contract ─────────────────────────────────────────────────────────────────

interface AuthApi {
    suspend fun login(account: String, password: String): Session
    suspend fun loginMobile(phone: String, captcha: String, inviteCode: String? = null): Session
    suspend fun sendCode(phone: String)
    suspend fun register(phone: String, captcha: String, password: String, spread: String? = null)
    /**
     * Returns a WeChatLoginResult DTO, not a Session. bindWechatPhone, which takes a key plus
     * phone and captcha, is the call that yields a Session.
     */
    suspend fun loginWechat(code: String, inviteCode: String? = null): WeChatLoginResult
    suspend fun bindWechatPhone(key: String, phone: String, captcha: String): Session
    suspend fun logout()
}
