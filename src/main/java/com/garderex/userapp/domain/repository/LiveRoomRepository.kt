/*
 * Declares the live-streaming data operations, each a suspend call that returns an ApiResult. They
 * cover business identity and anchor applications, embedded web destinations, room lists, details
 * and neighbours, chat history, goods, sharing and metal prices. The write calls for chat, likes,
 * room switching and paid-order reports all take a liveToken. Switching rooms and building the
 * chat WebSocket URL also take a session id. Those values have to be in hand before the calls are
 * made.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.pagination.PageResult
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
import com.garderex.userapp.domain.model.UserLiveActivity

interface LiveRoomRepository {
    suspend fun getBusinessIdentity(): ApiResult<LiveBusinessIdentity>
    suspend fun getAnchorApplicationStatus(): ApiResult<LiveAnchorApplicationStatus>
    suspend fun submitAnchorApplication(application: LiveAnchorApplication): ApiResult<Unit>
    suspend fun getAnchorCenterDestination(): ApiResult<EmbeddedWebDestination>
    suspend fun getMerchantCenterDestination(): ApiResult<EmbeddedWebDestination>
    suspend fun getRoomList(query: RoomListQuery): ApiResult<PageResult<LiveRoom>>
    suspend fun getMetalPrices(): ApiResult<MetalPriceSnapshot>
    suspend fun getLiveSession(forceRefresh: Boolean = false): ApiResult<LiveSession>
    suspend fun getRoomDetail(roomId: Long): ApiResult<RoomDetail>
    suspend fun getRoomNeighbors(roomId: Long, count: Int = 2): ApiResult<RoomNeighbors>
    /**
     * The default body returns Error(404) with a fixed message and never reaches the network, so
     * an implementation that does not override this always reports live activity as unavailable.
     */
    suspend fun getUserActivity(
        userId: Long,
        page: Int = 1,
        limit: Int = 100
    ): ApiResult<UserLiveActivity> = ApiResult.Error(404, "直播动态接口暂未开放")
    suspend fun getRoomMessages(roomId: Long, sinceId: Long = 0): ApiResult<List<ChatMessage>>
    suspend fun getRoomGoods(roomId: Long): ApiResult<List<LiveGoods>>
    suspend fun getShareInfo(roomId: Long): ApiResult<LiveShareInfo>
    suspend fun resolveShareCode(code: String): ApiResult<ResolvedLiveShare>
    suspend fun sendChat(roomId: Long, content: String, liveToken: String): ApiResult<Unit>
    suspend fun sendLike(roomId: Long, count: Int, liveToken: String): ApiResult<Unit>
    suspend fun switchRoom(toRoomId: Long, sessionId: String, liveToken: String): ApiResult<Unit>
    suspend fun reportOrderPaid(roomId: Long, roomSessionId: Long?, orderNo: String, liveToken: String): ApiResult<Unit>
    /**
     * Unlike the other members this is not suspending: it builds and returns the WebSocket address
     * as a plain string from the room, token and session values.
     */
    fun buildChatWsUrl(roomId: Long, liveToken: String, sessionId: String, shareCode: String = ""): String
    /**
     * The default is a no-op, so only implementations that hold session state need to override it.
     */
    fun clearSession() = Unit
}
