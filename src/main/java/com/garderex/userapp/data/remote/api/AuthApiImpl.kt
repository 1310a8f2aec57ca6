/*
 * Sends the authentication requests over a Ktor HttpClient: password, SMS-code and WeChat login,
 * WeChat phone binding, code sending, registration and logout. Every call except logout marks its
 * request with skipAuth. The four login-style methods share one flow. Each posts a JSON body,
 * reads the session-expired notifier from the request attributes, decodes the raw body text into
 * an ApiEnvelope, and branches on the envelope code into a result or a typed exception. Calls with
 * no result data leave that judgement to checkEnvelope.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.AccountLoginRequest
import com.garderex.userapp.data.remote.dto.LoginDataDto
import com.garderex.userapp.data.remote.dto.MobileLoginRequest
import com.garderex.userapp.data.remote.dto.PhoneRegisterRequest
import com.garderex.userapp.data.remote.dto.WeChatBindPhoneRequest
import com.garderex.userapp.data.remote.dto.WeChatLoginDataDto
import com.garderex.userapp.data.remote.dto.WeChatLoginRequest
import com.garderex.userapp.data.remote.dto.WeChatLoginResult
import com.garderex.userapp.data.remote.dto.requireSession
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.Session
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * 认证 API 实现：登录、微信登录/绑定手机、发送验证码、注册、登出
 *
 * 错误处理约定：
 * - 登录类接口用 `bodyAsText()` 手动读字符串，再用 `appJson.decodeFromString` 解析 envelope，
 *   按业务码分类抛 ApiBusinessException / SessionExpiredException。
 * - 会话失效业务码：先调用本次请求属性中的 SessionExpiredNotifier（若有），再抛 SessionExpiredException。
 * - 无返回数据的接口交给 `checkEnvelope()` 校验。
 */
class AuthApiImpl(
    private val client: HttpClient
) : AuthApi {

    override suspend fun login(account: String, password: String): Session {
        val response = client.post("login") {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(AccountLoginRequest(account = account, password = password))
        }
        // The notifier is taken from the attributes of the request that was actually sent.
        // getOrNull yields null when no notifier was attached, and then the expired branch only
        // throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The body is read as a string and decoded with appJson, so the envelope code decides the
        // outcome. A body that does not fit the envelope shape makes decodeFromString throw before
        // any branch runs.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(LoginDataDto.serializer()),
            response.bodyAsText()
        )
        // SUCCESS_CODES is tested first, so a code present in both sets counts as success. Any
        // code in neither set surfaces the server message after passing it through
        // toSafeUserMessage.
        return when (envelope.code) {
            in SUCCESS_CODES -> (envelope.data
                ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
            in SESSION_EXPIRED_CODES -> {
                // The notifier runs before the throw, so it fires even when a caller catches
                // SessionExpiredException.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * This uses the same envelope handling as login. inviteCode is sent exactly as given; unlike
     * loginWechat, a blank value is not turned into null.
     */
    override suspend fun loginMobile(phone: String, captcha: String, inviteCode: String?): Session {
        val response = client.post("login/mobile") {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(MobileLoginRequest(phone = phone, captcha = captcha, inviteCode = inviteCode))
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(LoginDataDto.serializer()),
            response.bodyAsText()
        )
        return when (envelope.code) {
            in SUCCESS_CODES -> (envelope.data
                ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun loginWechat(
        code: String,
        inviteCode: String?
    ): WeChatLoginResult {
        val response = client.post("wechat/authorize/app/login") {
            skipAuth()
            contentType(ContentType.Application.Json)
            // 空白邀请码统一归一化为 null
            setBody(
                WeChatLoginRequest(
                    code = code,
                    inviteCode = inviteCode?.takeIf { it.isNotBlank() }
                )
            )
        }
        // The notifier is read the same way as in login, for use in the expired branch below.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(WeChatLoginDataDto.serializer()),
            response.bodyAsText()
        )
        return when (envelope.code) {
            in SUCCESS_CODES -> {
                val dto = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                when {
                    // Only type "register" with a non-blank key asks for phone binding. For
                    // example, type "register" with key "" falls through to LoggedIn, where
                    // requireSession must find a session. Every other type is also treated as
                    // LoggedIn.
                    dto.type == "register" && !dto.key.isNullOrBlank() ->
                        WeChatLoginResult.NeedPhoneBinding(dto.key)
                    else -> WeChatLoginResult.LoggedIn(dto.requireSession())
                }
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun bindWechatPhone(
        key: String,
        phone: String,
        captcha: String,
    ): Session {
        // The key is posted together with phone and captcha. The response is handled exactly like
        // login and yields a Session.
        val response = client.post("wechat/register/binding/phone") {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(WeChatBindPhoneRequest(phone = phone, captcha = captcha, key = key))
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(LoginDataDto.serializer()),
            response.bodyAsText()
        )
        return when (envelope.code) {
            in SUCCESS_CODES -> (envelope.data
                ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun sendCode(phone: String) {
        val response = client.post("sendCode") {
            // The phone goes as a URL parameter, with no JSON body or content type. checkEnvelope
            // below decides whether the call succeeded.
            skipAuth()    // 发验证码不需要登录态
            parameter("phone", phone)
        }
        response.checkEnvelope()
    }

    override suspend fun register(
        phone: String,
        captcha: String,
        password: String,
        spread: String?,
    ) {
        // Registration returns nothing: a failing envelope surfaces only through checkEnvelope
        // throwing. spread is passed through unchanged.
        val response = client.post("register") {
            skipAuth()
            contentType(ContentType.Application.Json)
            setBody(
                PhoneRegisterRequest(
                    account = phone,
                    captcha = captcha,
                    password = password,
                    spread = spread,
                )
            )
        }
        response.checkEnvelope()
    }

    override suspend fun logout() {
        // This is the only call here without skipAuth, so it goes through the client's normal auth
        // handling. It is a GET with no body.
        val response = client.get("logout")
        response.checkEnvelope()
    }
}
