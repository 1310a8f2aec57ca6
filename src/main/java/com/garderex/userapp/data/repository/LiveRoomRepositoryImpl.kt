/*
 * Implements the live-room repository by turning the main app login into a live-service session
 * and using that session for room, chat, goods and price calls. getLiveSession is the single gate:
 * under a mutex it reads the current app session, then either reuses a cached live session bound
 * to the same app user id and token, or exchanges the app token and caches the result.
 * withLiveToken wraps most endpoints, fetching a token through that gate and retrying once with a
 * forced refresh on a 401. The anchor-application and merchant-center calls send the app token
 * directly, and share-code resolution and user activity send no token. Results pass through
 * mapApi, which turns successful payloads into domain models and passes failures on unchanged.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.LiveApiConfig
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.pagination.PageResult
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.data.remote.api.LiveApiService
import com.garderex.userapp.data.remote.api.UserLiveActivityApi
import com.garderex.userapp.domain.model.ChatMessage
import com.garderex.userapp.domain.model.EmbeddedWebDestination
import com.garderex.userapp.domain.model.LiveAnchorApplication
import com.garderex.userapp.domain.model.LiveAnchorApplicationStatus
import com.garderex.userapp.domain.model.LiveBusinessIdentity
import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveSession
import com.garderex.userapp.domain.model.LiveShareInfo
import com.garderex.userapp.domain.model.MetalPriceSnapshot
import com.garderex.userapp.domain.model.ResolvedLiveShare
import com.garderex.userapp.domain.model.RoomDetail
import com.garderex.userapp.domain.model.RoomListQuery
import com.garderex.userapp.domain.model.RoomNeighbors
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.model.UserLiveActivity
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.LiveRoomRepository

import io.ktor.http.encodeURLParameter

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 直播模块仓库实现。
 *
 * 关键设计：
 * 1. **APP token 换取 + 本地缓存 + 账号隔离**：
 *     - 以「当前 APP 登录态」为准换取直播会话；成功后缓存绑定到
 *       「APP 用户 ID + APP token」二元组；
 *     - 再次调用先比对缓存绑定的 APP 身份——切换账号后天然失配，
 *       缓存失效，强制重新换取；
 *     - 命中"未过期（提前 60 秒）+ 同一 APP 身份"时复用已缓存的会话。
 * 2. **401 自愈**：真实接口调用遇到 401 时强制刷新一次会话并自动重试一次。
 * 3. **APP 未登录时拒绝换取**：无直播身份的调用直接返回登录态错误，
 *    不向直播后端发起登录请求。
 */
class LiveRoomRepositoryImpl(
    internal val api: LiveApiService,
    private val authRepository: AuthRepository,
    private val dispatchers: DispatcherProvider,
    private val activityApi: UserLiveActivityApi? = null,
) : LiveRoomRepository {

    override suspend fun getUserActivity(
        userId: Long,
        page: Int,
        limit: Int,
    ): ApiResult<UserLiveActivity> = withContext(dispatchers.io) {
        // When no activity API was injected, a 404 error is returned at once and no request is
        // made.
        val api = activityApi ?: return@withContext ApiResult.Error(
            code = 404,
            message = "直播动态接口暂未开放",
        )
        // This call sends no live or app token, so it does not depend on the live-session cache.
        safeApiCall { UserActivityFetcher(api, userId, page, limit)() }
    }

    /** 缓存的一档直播会话，绑定触发它的 APP 用户身份（跨模块隔离）。 */
    @Volatile
    private var cachedSession: BoundLiveSession? = null

    /** 判定直播会话过期时预留的提前量（秒）。 */
    private val expiryGuardSeconds: Long = 60L

    /** 串行化所有"换取直播会话"请求。 */
    private val authMutex = Mutex()

    /**
     * Drops the cached live session without taking authMutex, so the next getLiveSession call must
     * exchange the app token again.
     */
    override fun clearSession() {
        cachedSession = null
    }

    override suspend fun getLiveSession(forceRefresh: Boolean): ApiResult<LiveSession> =
        withContext(dispatchers.io) {
            // The mutex makes concurrent callers wait, so the first caller's exchange fills the
            // cache and later callers can reuse it instead of each logging in.
            authMutex.withLock {
                // A pass is repeated only when the app identity changes during the exchange; the
                // other outcomes return from withLock on the first pass.
                repeat(MAX_AUTH_CONTEXT_ATTEMPTS) {
                    val appSession = currentAppSession()
                    // A blank token or a non-positive user id counts as logged out, and the cache
                    // is cleared so that a live session from an earlier account cannot be reused.
                    if (appSession == null || appSession.token.isBlank() || appSession.userId <= 0L) {
                        cachedSession = null
                        AppLog.d("LiveAuth", "主 APP 未登录，无法换取直播会话")
                        return@withLock ApiResult.Error(
                            code = LIVE_AUTH_NO_APP_SESSION,
                            message = "登录态缺失，请重新登录",
                        )
                    }
                    // forceRefresh skips the cache entirely; withLiveToken uses it after a 401,
                    // and the anchor center uses it to get a fresh anchorToken.
                    if (!forceRefresh) {
                        cachedSession?.takeIf { isUsableFor(it, appSession) }?.let {
                            return@withLock ApiResult.Success(it.liveSession)
                        }
                    }
                    // The exchange suspends while holding the lock, so the app login may change
                    // before it returns.
                    val authResult = safeApiCall {
                        api.loginByAppToken(appSession.token)
                    }
                    // The app session is read again after the network call so that a response
                    // obtained for one account is never cached for another.
                    val currentSession = currentAppSession()
                    if (!hasSameIdentity(appSession, currentSession)) {
                        cachedSession = null
                        AppLog.d("LiveAuth", "直播凭证换取期间主 APP 登录态变化，丢弃旧响应")
                        // Ends only this pass of repeat; the next pass starts over with the new
                        // app session, which may now be logged out or a different user.
                        return@repeat
                    }
                    return@withLock when (authResult) {
                        is ApiResult.Success -> {
                            val liveSession = authResult.data.toDomain()
                            // The cache records the app user id and token used for the exchange,
                            // which lets isUsableFor detect an account switch later.
                            cachedSession = BoundLiveSession(
                                appUserId = appSession.userId,
                                appToken = appSession.token,
                                liveSession = liveSession,
                            )
                            ApiResult.Success(liveSession)
                        }
                        is ApiResult.Error,
                        is ApiResult.NetworkError,
                        -> authResult.asFailure()
                        else -> ApiResult.Error(LIVE_AUTH_EXCHANGE_FAILED, "直播授权失败")
                    }
                }
                // Reached only when the identity changed in both passes, for example two logins
                // switching during consecutive exchanges.
                ApiResult.Error(LIVE_AUTH_EXCHANGE_FAILED, "登录状态已变化，请重试")
            }
        }

    private suspend fun currentAppSession(): Session? = authRepository.observeSession().firstOrNull()

    /**
     * Runs the list request through withLiveToken and builds a PageResult from the page number and
     * page size the caller asked for.
     */
    override suspend fun getRoomList(query: RoomListQuery): ApiResult<PageResult<LiveRoom>> =
        withContext(dispatchers.io) {
            withLiveToken { token ->
                safeApiCall { fetchRoomList(query, token) }
            }.mapApi { page ->
                val rooms = page.list.map { it.toDomain() }
                // Example: page 2, pageSize 20, 20 rooms, total 50 gives 40 < 50, so hasMore is
                // true; page 3 gives 60 < 50, so it is false. A short page is always the last one.
                // total is clamped to Int.MAX_VALUE before conversion.
                PageResult(
                    items = rooms,
                    page = query.page,
                    pageSize = query.pageSize,
                    hasMore = rooms.size >= query.pageSize && query.page.toLong() * query.pageSize < page.total,
                    total = page.total.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                )
            }
        }

    /**
     * Authenticates with the raw app token instead of a live session, so it still works for a user
     * whose live exchange fails.
     */
    override suspend fun getAnchorApplicationStatus(): ApiResult<LiveAnchorApplicationStatus> =
        withContext(dispatchers.io) {
            val appToken = currentAppToken()
                ?: return@withContext ApiResult.Error(LIVE_AUTH_NO_APP_SESSION, "登录态缺失，请重新登录")
            // The backend's integer flag maps to applied only when it equals 1, and missing text
            // fields become empty strings.
            safeApiCall { api.getAnchorApplicationStatus(appToken) }
                .mapApi { data ->
                    LiveAnchorApplicationStatus(
                        applied = data.applied == 1,
                        status = data.status,
                        statusText = data.statusText.orEmpty(),
                        rejectReason = data.rejectReason.orEmpty(),
                        qrCode = data.qrCode.orEmpty(),
                    )
                }
        }

    /**
     * Sends every application field together with the app token; the result carries no data, only
     * success or failure.
     */
    override suspend fun submitAnchorApplication(
        application: LiveAnchorApplication,
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        val appToken = currentAppToken()
            ?: return@withContext ApiResult.Error(LIVE_AUTH_NO_APP_SESSION, "登录态缺失，请重新登录")
        safeApiCall { AnchorApplicationSubmitter(this@LiveRoomRepositoryImpl, application, appToken)() }
    }

    /**
     * Returns null for both a missing session and a blank token, and callers treat null as not
     * logged in.
     */
    private suspend fun currentAppToken(): String? =
        authRepository.observeSession().firstOrNull()
            ?.token
            ?.takeIf { it.isNotBlank() }

    override suspend fun getBusinessIdentity(): ApiResult<LiveBusinessIdentity> =
        withContext(dispatchers.io) {
        withLiveToken { token ->
            safeApiCall { fetchBusinessIdentity(token) }
        }.mapApi { data ->
            LiveBusinessIdentity(
                merchantApproved = data.merchantApproved,
                canLive = data.canLive,
            )
        }
    }

    override suspend fun getMerchantCenterDestination(): ApiResult<EmbeddedWebDestination> =
        withContext(dispatchers.io) {
        // Only the token is checked here, not the user id, because the link request needs only the
        // app token.
        val appSession = authRepository.observeSession().firstOrNull()
        if (appSession == null || appSession.token.isBlank()) {
            return@withContext ApiResult.Error(LIVE_AUTH_NO_APP_SESSION, "登录态缺失，请重新登录")
        }
        safeApiCall { fetchMerchantCenterDestination(appSession) }.mapApi { data ->
            EmbeddedWebDestination(
                title = data.title.ifBlank { "商家中心" },
                url = data.webviewUrl,
            )
        }
    }

    override suspend fun getAnchorCenterDestination(): ApiResult<EmbeddedWebDestination> =
        withContext(dispatchers.io) {
        // Forces a fresh exchange so that the anchorToken reflects the account's current anchor
        // status instead of a cached value.
        val session = getLiveSession(forceRefresh = true)
        if (session !is ApiResult.Success) {
            return@withContext session.asFailure()
        }
        // A blank anchorToken means the account has no anchor center, and a 403 error is returned.
        val anchorToken = session.data.anchorToken.takeIf { it.isNotBlank() }
            ?: return@withContext ApiResult.Error(403, "当前账号尚未开通主播中心")
        ApiResult.Success(
            EmbeddedWebDestination(
                title = "主播中心",
                url = "${LiveApiConfig.baseUrl}/anchor/me?anchor_token=" +
                    anchorToken.encodeURLParameter() +
                    "&no_bottom_nav=0",
            ),
        )
    }

    /** 缓存仍可用：有 token + 未过期（留 60 秒提前量）。 */
    private fun isUsable(liveSession: LiveSession): Boolean {
        // A live session without a token is never reused.
        if (liveSession.token.isBlank()) return false
        // A non-positive expireAt is treated as never expiring.
        if (liveSession.expireAt <= 0L) return true
        val nowSec = currentTimeMillis() / 1000
        // expireAt is in seconds. With expireAt = now + 61 the gap 61 > 60 keeps the session
        // usable; at now + 60 it is rejected and a new exchange follows.
        return liveSession.expireAt - nowSec > expiryGuardSeconds
    }

    /**
     * 缓存只在「同一 APP 用户身份 + 同一 APP token + 直播会话可用」三者齐备时才命中。
     * APP token 一旦变化（登出、换号、重新登录）就一律失配 → 强制重新换取。
     */
    private fun isUsableFor(bound: BoundLiveSession, appSession: Session): Boolean =
        bound.appUserId == appSession.userId && bound.appToken == appSession.token && isUsable(bound.liveSession)

    /**
     * A null current session never matches, so a logout during the exchange also discards the
     * response.
     */
    private fun hasSameIdentity(session: Session, other: Session?): Boolean {
        return other != null && session.userId == other.userId && session.token == other.token
    }

    override suspend fun getRoomDetail(roomId: Long): ApiResult<RoomDetail> =
        withContext(dispatchers.io) {
            val result = withLiveToken { token ->
                safeApiCall { api.getRoomDetail(roomId, token) }
            }
            // Only statuses 0 to 2 are accepted; any other status is logged and replaced with
            // error -1 before mapping, so the domain model never receives an unknown state.
            if (result is ApiResult.Success && result.data.room.status !in 0..2) {
                AppLog.d("LiveRoom", "详情返回未知直播状态：${result.data.room.status}")
                return@withContext ApiResult.Error(
                    code = -1,
                    message = "直播状态异常，请稍后重试",
                )
            }
            result.mapApi { detailDto -> detailDto.toDomain() }
        }

    override suspend fun getRoomGoods(roomId: Long): ApiResult<List<LiveGoods>> =
        withContext(dispatchers.io) {
            withLiveToken { token ->
                safeApiCall { api.getRoomGoods(roomId, token) }
            }.mapApi { list ->
                list.map { it.toDomain() }
            }
        }

    override suspend fun getRoomNeighbors(roomId: Long, count: Int): ApiResult<RoomNeighbors> =
        withContext(dispatchers.io) {
            withLiveToken { token ->
                safeApiCall { api.getRoomNeighbors(roomId, count, token) }
            }.mapApi { dto ->
                dto.toDomain()
            }
        }

    /**
     * Messages whose roomId string does not parse as a number, or belongs to another room, are
     * dropped before mapping.
     */
    override suspend fun getRoomMessages(roomId: Long, sinceId: Long): ApiResult<List<ChatMessage>> =
        withContext(dispatchers.io) {
            withLiveToken { token ->
                safeApiCall { fetchRoomMessages(roomId, sinceId, token) }
            }.mapApi { list ->
                list
                    .filter { it.roomId.toLongOrNull() == roomId }
                    .map { it.toDomain() }
            }
        }

    override suspend fun getShareInfo(roomId: Long): ApiResult<LiveShareInfo> =
        withContext(dispatchers.io) {
            withLiveToken { token ->
                safeApiCall { api.getShareInfo(roomId, token) }
            }.mapApi { dto ->
                dto.toDomain()
            }
        }

    override suspend fun resolveShareCode(code: String): ApiResult<ResolvedLiveShare> =
        withContext(dispatchers.io) {
            // Resolving a share code needs no login, so it bypasses withLiveToken.
            safeApiCall { api.resolveShareCode(code) }
                .mapApi { dto ->
                    dto.toDomain()
                }
        }

    override suspend fun getMetalPrices(): ApiResult<MetalPriceSnapshot> =
        withContext(dispatchers.io) {
            withLiveToken { token ->
                safeApiCall { api.getMetalPrices(token) }
            }.mapApi { dto ->
                dto.toDomain()
            }
        }

    /**
     * As with other write calls, a 401 causes the request to be sent a second time with a
     * refreshed token.
     */
    override suspend fun sendChat(roomId: Long, content: String, liveToken: String): ApiResult<Unit> =
        withContext(dispatchers.io) {
            withLiveToken { token ->
                safeApiCall { api.sendChat(roomId, content, token) }
            }
        }

    override suspend fun sendLike(roomId: Long, count: Int, liveToken: String): ApiResult<Unit> =
        withContext(dispatchers.io) {
            withLiveToken { token ->
                safeApiCall { api.sendLike(roomId, count, token) }
            }
        }

    override suspend fun reportOrderPaid(
        roomId: Long,
        roomSessionId: Long?,
        orderNo: String,
        liveToken: String,
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        withLiveToken { token ->
            safeApiCall { api.reportOrderPaid(roomId, roomSessionId, orderNo, token) }
        }
    }

    override suspend fun switchRoom(
        toRoomId: Long,
        sessionId: String,
        liveToken: String,
    ): ApiResult<Unit> = withContext(dispatchers.io) {
        withLiveToken { token ->
            safeApiCall { api.switchRoom(toRoomId, sessionId, token) }
        }
    }

    /**
     * Builds the URL from the arguments as given, with no session lookup or refresh.
     */
    override fun buildChatWsUrl(
        roomId: Long,
        liveToken: String,
        sessionId: String,
        shareCode: String,
    ): String = api.buildChatWsUrl(roomId, liveToken, sessionId, shareCode)

    /** 把 ApiResult 的业务数据映射成另一种类型，错误/网络错误原样透传，其余情况返回加载失败。 */
    private inline fun <T, R> ApiResult<T>.mapApi(transform: (T) -> R): ApiResult<R> = when (this) {
        is ApiResult.Success -> ApiResult.Success(transform(data))
        is ApiResult.Error,
        is ApiResult.NetworkError,
        -> asFailure()
        else -> ApiResult.Error(LIVE_AUTH_EXCHANGE_FAILED, "加载失败")
    }

    /**
     * Inline, so block may call suspend functions such as safeApiCall; getLiveSession is called
     * outside any lock here, which avoids re-entering authMutex.
     */
    private suspend inline fun <T> withLiveToken(
        block: (String) -> ApiResult<T>,
    ): ApiResult<T> {
        val tokenResult = getLiveSession(forceRefresh = false)
        // When there is no live session, the block never runs and the auth failure is returned
        // instead.
        if (tokenResult !is ApiResult.Success) return tokenResult.asFailure()
        val result = block(tokenResult.data.token)
        // Only an Error with code 401 triggers a refresh; a network error or other codes are
        // returned as they are.
        if (result is ApiResult.Error && result.code == 401) {
            AppLog.d("LiveAuth", "直播 token 已失效，强制换取后重试一次")
            val refreshedToken = getLiveSession(forceRefresh = true)
            return if (refreshedToken is ApiResult.Success) {
                // The retry result is returned even if it is another 401, so a request runs at
                // most twice.
                block(refreshedToken.data.token)
            } else {
                refreshedToken.asFailure()
            }
        }
        return result
    }

    /** 把非成功的 ApiResult<*> 透传为目标泛型。 */
    @Suppress("UNCHECKED_CAST")
    private fun <T> ApiResult<*>.asFailure(): ApiResult<T> = this as ApiResult<T>

    /**
     * The cached live session together with the app user id and app token it was exchanged for.
     */
    private data class BoundLiveSession(
        val appUserId: Long,
        val appToken: String,
        val liveSession: LiveSession,
    )

    /**
     * 4401 tells callers to log in to the main app, 4500 covers failed exchanges or loads, and 2
     * limits how many times getLiveSession retries the exchange when the app identity changes.
     */
    private companion object {
        /** 直播会话换取或加载失败时的错误码。 */
        const val LIVE_AUTH_EXCHANGE_FAILED: Int = 4500

        /** APP 未登录 / APP token 缺失时的错误码，表示需先登录主 APP。 */
        const val LIVE_AUTH_NO_APP_SESSION: Int = 4401

        /** 换取期间登录态发生变化时的重试上限。 */
        const val MAX_AUTH_CONTEXT_ATTEMPTS = 2
    }
}
