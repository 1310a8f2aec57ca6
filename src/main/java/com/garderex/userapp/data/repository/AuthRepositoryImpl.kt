/*
 * Implements authentication by calling AuthApi through safeApiCall and, for logins that return a
 * Session, saving that session on the io dispatcher before passing its token to the optional token
 * store. If the local save fails, a successful login becomes a NetworkError of type UNKNOWN. The
 * WeChat login is the exception: it keeps the network result whatever the save outcome. Logout
 * calls the server, clears the stored session, clears the token and then runs the onLogout
 * callback, in that order. Session observation reads straight from the DAO's flow.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.database.DbLogger
import com.garderex.userapp.core.database.DbResult
import com.garderex.userapp.core.database.NoOpDbLogger
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.local.SessionDao
import com.garderex.userapp.data.remote.api.AuthApi
import com.garderex.userapp.data.remote.dto.WeChatLoginResult
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.repository.AuthRepository
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * When tokenStore is null, tokens are never published anywhere. onLogout defaults to doing
 * nothing.
 */
class AuthRepositoryImpl(
    private val authApi: AuthApi,
    private val sessionDao: SessionDao,
    private val dispatchers: DispatcherProvider,
    private val logger: DbLogger = NoOpDbLogger,
    private val tokenStore: SessionTokenStore? = null,
    private val onLogout: () -> Unit = {},
) : AuthRepository {

    override suspend fun login(account: String, password: String): ApiResult<Session> =
        safeApiCall { authApi.login(account, password) }.persistIfSuccess("upsertSession(login)")

    override suspend fun loginMobile(phone: String, captcha: String, inviteCode: String?): ApiResult<Session> =
        safeApiCall { authApi.loginMobile(phone, captcha, inviteCode) }.persistIfSuccess("upsertSession(loginMobile)")

    override suspend fun loginWechat(code: String, inviteCode: String?): ApiResult<WeChatLoginResult> =
        safeApiCall { authApi.loginWechat(code, inviteCode) }.also { result ->
            if (result is ApiResult.Success && result.data is WeChatLoginResult.LoggedIn) {
                // Only the LoggedIn variant is saved. The DbResult is ignored, so a failed save
                // still returns Success here.
                persist(result.data.session, "upsertSession(loginWechat)")
            }
        }

    override suspend fun bindWechatPhone(key: String, phone: String, captcha: String): ApiResult<Session> =
        safeApiCall { authApi.bindWechatPhone(key, phone, captcha) }.persistIfSuccess("upsertSession(bindWechatPhone)")

    override suspend fun sendCode(phone: String): ApiResult<Unit> = safeApiCall { authApi.sendCode(phone) }

    override suspend fun register(phone: String, captcha: String, password: String, spread: String?): ApiResult<Unit> =
        safeApiCall { authApi.register(phone, captcha, password, spread) }

    override fun observeSession(): Flow<Session?> = sessionDao.observeSession()

    override suspend fun logout() {
        // The server result is discarded, so local cleanup runs even when the call fails or the
        // device is offline.
        safeApiCall { authApi.logout() }
        try {
            withContext(dispatchers.io) { sessionDao.clearSession() }
        } catch (throwable: Throwable) {
            // The failure is only logged and not rethrown, so the token is still cleared and
            // onLogout still fires.
            logger.logFailure("clearSession", throwable)
        }
        // 登出后清空 token。
        tokenStore?.updateToken(null)
        // 通知登出事件。
        onLogout()
    }

    // 本地保存失败时，以 UNKNOWN 类型的网络错误返回。
    private suspend fun ApiResult<Session>.persistIfSuccess(operation: String): ApiResult<Session> =
        if (this is ApiResult.Success) {
            // A successful save returns the original Success unchanged, with the same Session
            // instance.
            when (val persisted = persist(data, operation)) {
                is DbResult.Success -> this
                is DbResult.Failure -> ApiResult.NetworkError(
                    type = NetworkErrorType.UNKNOWN,
                    cause = persisted.throwable,
                )
            }
        } else {
            this
        }

    private suspend fun persist(session: Session, operation: String): DbResult<Unit> {
        val result = try {
            // The DAO write is moved to the io dispatcher, so callers may invoke login from the
            // main thread.
            withContext(dispatchers.io) { sessionDao.saveSession(session) }
            DbResult.Success(Unit)
        } catch (throwable: Throwable) {
            logger.logFailure(operation, throwable)
            DbResult.Failure(throwable)
        }
        // 持久化成功后写入 token。
        if (result is DbResult.Success) {
            // The token is written only after the save succeeds, so a failed save leaves the
            // previous token untouched.
            tokenStore?.updateToken(session.token)
        }
        return result
    }
}
