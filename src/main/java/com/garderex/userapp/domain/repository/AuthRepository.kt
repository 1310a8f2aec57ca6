/*
 * Declares the suspend authentication contract: account, WeChat and mobile login, WeChat phone
 * binding, verification code sending, registration and logout. observeSession exposes the current
 * Session, or null, as a Flow that callers collect.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.dto.WeChatLoginResult
import com.garderex.userapp.domain.model.Session
import kotlinx.coroutines.flow.Flow

/**
 * 认证仓库接口。
 */
interface AuthRepository {
    suspend fun login(account: String, password: String): ApiResult<Session>
    /**
     * Unlike the other login calls, this yields a WeChatLoginResult rather than a Session.
     */
    suspend fun loginWechat(code: String, inviteCode: String? = null): ApiResult<WeChatLoginResult>
    suspend fun loginMobile(phone: String, captcha: String, inviteCode: String? = null): ApiResult<Session>
    suspend fun bindWechatPhone(key: String, phone: String, captcha: String): ApiResult<Session>
    suspend fun sendCode(phone: String): ApiResult<Unit>
    suspend fun register(phone: String, captcha: String, password: String, spread: String? = null): ApiResult<Unit>
    fun observeSession(): Flow<Session?>
    suspend fun logout()
}
