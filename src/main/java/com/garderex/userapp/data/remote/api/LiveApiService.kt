/*
 * Wraps the live-streaming backend's HTTP endpoints for the app, turning each call into a Ktor
 * request and a decoded result. Almost every method follows the same path: it builds the request
 * under LiveApiConfig, decodes the body text with getAppJson into a LiveEnvelope around the
 * expected DTO, and returns the data. It throws LiveBusinessException when the envelope code is
 * not zero or the data is null. Each request uses one of two credentials: the app token in an
 * "Authori-zation" header, or the live token sent as X-Token through liveAuth. loginByAppToken and
 * resolveShareCode send neither. Chat sending instead goes through unwrapLiveChatCommand, which
 * judges the raw JSON and the HTTP status together.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.LIVE_CHAT_BANNED_CODE
import com.garderex.userapp.core.network.LIVE_SUCCESS_CODE
import com.garderex.userapp.core.network.LiveApiConfig
import com.garderex.userapp.core.network.LiveBusinessException
import com.garderex.userapp.core.network.LiveEnvelope
import com.garderex.userapp.core.network.getAppJson
import com.garderex.userapp.core.network.omitAppAuthHeader
import com.garderex.userapp.core.network.preserveHttpUnauthorizedResponse
import com.garderex.userapp.data.remote.dto.LiveAnchorApplicationRequestDto
import com.garderex.userapp.data.remote.dto.LiveAnchorApplicationStatusDto
import com.garderex.userapp.data.remote.dto.LiveGoodsDto
import com.garderex.userapp.data.remote.dto.LiveLoginResponseDto
import com.garderex.userapp.data.remote.dto.LiveMessageDto
import com.garderex.userapp.data.remote.dto.LiveOrderPaidRequestDto
import com.garderex.userapp.data.remote.dto.LiveRoomPageDto
import com.garderex.userapp.data.remote.dto.LiveShareInfoDto
import com.garderex.userapp.data.remote.dto.LiveShareResolveDto
import com.garderex.userapp.data.remote.dto.LiveShareResolveRequestDto
import com.garderex.userapp.data.remote.dto.MerchantMeDto
import com.garderex.userapp.data.remote.dto.MerchantWebviewDto
import com.garderex.userapp.data.remote.dto.MetalPriceSnapshotDto
import com.garderex.userapp.data.remote.dto.RoomDetailDto
import com.garderex.userapp.data.remote.dto.RoomNeighborsDto
import com.garderex.userapp.domain.model.RoomListQuery
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.contentType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds no state beyond the injected client, so the calls share nothing between them; every method
 * is suspend except buildChatWsUrl, which only formats a string.
 */
class LiveApiService(
    private val client: HttpClient,
) {
    /**
     * Exchanges the app token for a live login, with the token carried in the JSON body under
     * eb_token rather than in a header. The body is decoded as an envelope whatever the HTTP
     * status, so a non-JSON body fails inside decodeFromString rather than as a business error.
     */
    suspend fun loginByAppToken(appToken: String): LiveLoginResponseDto {
        val response = client.post("${LiveApiConfig.apiPrefix}/login/eb") {
            omitAppAuthHeader()
            contentType(ContentType.Application.Json)
            setBody(mapOf("eb_token" to appToken))
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(LiveLoginResponseDto.serializer()),
            response.bodyAsText(),
        )
        // Any non-zero code is a business failure; the server's msg is used when present,
        // otherwise a fixed fallback text.
        if (envelope.code != 0) {
            throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        }
        // A zero code with null data also throws, still carrying code 0, so a caught
        // LiveBusinessException does not always hold a non-zero code.
        return envelope.data
            ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * Authenticated with the app token in the "Authori-zation" header, so it needs no live token
     * from loginByAppToken.
     */
    suspend fun getAnchorApplicationStatus(appToken: String): LiveAnchorApplicationStatusDto {
        val response = client.get("${LiveApiConfig.apiPrefix}/anchor/status") {
            omitAppAuthHeader()
            header("Authori-zation", appToken)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(LiveAnchorApplicationStatusDto.serializer()),
            response.bodyAsText(),
        )
        if (envelope.code != 0) {
            throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        }
        return envelope.data
            ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * The response data is decoded as an untyped nullable JsonElement only to be checked, then
     * discarded. Even with code 0, a JSON null data value throws, so success needs the server to
     * return some data value.
     */
    suspend fun submitAnchorApplication(request: LiveAnchorApplicationRequestDto, appToken: String) {
        val response = client.post("${LiveApiConfig.apiPrefix}/anchor/apply") {
            omitAppAuthHeader()
            header("Authori-zation", appToken)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(JsonElement.serializer().nullable),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * Unlike the other live endpoints, this URL is built from baseUrl with its own /api/v3 segment
     * instead of apiPrefix, and it authenticates with the live token.
     */
    suspend fun getMerchantMe(liveToken: String): MerchantMeDto {
        val response = client.get("${LiveApiConfig.baseUrl}/api/v3/merchant/me") {
            omitAppAuthHeader()
            liveAuth(liveToken)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(MerchantMeDto.serializer()),
            response.bodyAsText(),
        )
        if (envelope.code != 0) {
            throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        }
        return envelope.data
            ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * Uses the app token header, like the anchor endpoints, rather than the live token.
     */
    suspend fun getMerchantWebview(appToken: String): MerchantWebviewDto {
        val response = client.get("${LiveApiConfig.apiPrefix}/merchant/webview") {
            omitAppAuthHeader()
            header("Authori-zation", appToken)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(MerchantWebviewDto.serializer()),
            response.bodyAsText(),
        )
        if (envelope.code != 0) {
            throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        }
        return envelope.data
            ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * Optional filters are added only when set, and keyword is also dropped when blank, so a
     * keyword of "  " sends no keyword parameter. status is sent as its code, while page and
     * page_size are always sent.
     */
    suspend fun getRoomList(query: RoomListQuery, liveToken: String): LiveRoomPageDto {
        val response = client.get("${LiveApiConfig.apiPrefix}/rooms") {
            omitAppAuthHeader()
            liveAuth(liveToken)
            query.status?.let { parameter("status", it.code) }
            query.merchantId?.let { parameter("merchant_id", it) }
            query.anchorMemberId?.let { parameter("anchor_member_id", it) }
            query.keyword?.takeIf { it.isNotBlank() }?.let { parameter("keyword", it) }
            parameter("page", query.page)
            parameter("page_size", query.pageSize)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(LiveRoomPageDto.serializer()),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        return envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * roomId is placed straight into the path; the result follows the shared envelope check.
     */
    suspend fun getRoomDetail(roomId: Long, liveToken: String): RoomDetailDto {
        val response = client.get("${LiveApiConfig.apiPrefix}/rooms/$roomId") {
            omitAppAuthHeader()
            liveAuth(liveToken)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(RoomDetailDto.serializer()),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        return envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * An empty goods list is a valid result; only a null data field throws.
     */
    suspend fun getRoomGoods(roomId: Long, liveToken: String): List<LiveGoodsDto> {
        val response = client.get("${LiveApiConfig.apiPrefix}/rooms/$roomId/goods") {
            omitAppAuthHeader()
            liveAuth(liveToken)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(ListSerializer(LiveGoodsDto.serializer())),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        return envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * count is clamped to 1..10 before sending, so 0 becomes 1 and 25 becomes 10; the default asks
     * for 2.
     */
    suspend fun getRoomNeighbors(roomId: Long, count: Int = 2, liveToken: String): RoomNeighborsDto {
        val response = client.get("${LiveApiConfig.apiPrefix}/rooms/$roomId/neighbors") {
            omitAppAuthHeader()
            liveAuth(liveToken)
            parameter("count", count.coerceIn(1, 10))
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(RoomNeighborsDto.serializer()),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        return envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * sinceId is passed as since_id. limit is clamped to 1..50, so the default 50 is also the
     * largest value sent, and 80 goes out as 50.
     */
    suspend fun getRoomMessages(roomId: Long, sinceId: Long, limit: Int = 50, liveToken: String): List<LiveMessageDto> {
        val response = client.get("${LiveApiConfig.apiPrefix}/rooms/$roomId/messages") {
            omitAppAuthHeader()
            liveAuth(liveToken)
            parameter("since_id", sinceId)
            parameter("limit", limit.coerceIn(1, 50))
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(ListSerializer(LiveMessageDto.serializer())),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        return envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * Posts the content as a form field while room_id goes in the query string. Instead of the
     * envelope check it calls unwrapLiveChatCommand. It is the only method that calls
     * preserveHttpUnauthorizedResponse, and the unwrap step reads code and message from the body
     * even on a 401 reply.
     */
    suspend fun sendChat(roomId: Long, content: String, liveToken: String) {
        val response = client.submitForm(
            url = "${LiveApiConfig.apiPrefix}/send",
            formParameters = Parameters.build {
                append("content", content)
            },
        ) {
            omitAppAuthHeader()
            preserveHttpUnauthorizedResponse()
            liveAuth(liveToken)
            parameter("room_id", roomId)
        }
        unwrapLiveChatCommand(response)
    }

    suspend fun getShareInfo(roomId: Long, liveToken: String): LiveShareInfoDto {
        val response = client.get("${LiveApiConfig.apiPrefix}/rooms/$roomId/share") {
            omitAppAuthHeader()
            liveAuth(liveToken)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(LiveShareInfoDto.serializer()),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        return envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * Needs no credential; the share code is the only input, wrapped in LiveShareResolveRequestDto
     * and sent as JSON.
     */
    suspend fun resolveShareCode(code: String): LiveShareResolveDto {
        val response = client.post("${LiveApiConfig.apiPrefix}/share/resolve") {
            omitAppAuthHeader()
            contentType(ContentType.Application.Json)
            setBody(LiveShareResolveRequestDto(code))
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(LiveShareResolveDto.serializer()),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        return envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    suspend fun getMetalPrices(liveToken: String): MetalPriceSnapshotDto {
        val response = client.get("${LiveApiConfig.apiPrefix}/metal-prices") {
            omitAppAuthHeader()
            liveAuth(liveToken)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(MetalPriceSnapshotDto.serializer()),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        return envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * room_id and count go as query parameters on a POST with no body, and count is sent as given.
     * The response data must be non-null for the call to succeed.
     */
    suspend fun sendLike(roomId: Long, count: Int, liveToken: String) {
        val response = client.post("${LiveApiConfig.apiPrefix}/room/like") {
            omitAppAuthHeader()
            liveAuth(liveToken)
            parameter("room_id", roomId)
            parameter("count", count)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(JsonElement.serializer().nullable),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * Members come back as raw JsonElement items with no typed DTO, so callers read their fields
     * themselves.
     */
    suspend fun getOnlineMembers(roomId: Long, liveToken: String): List<kotlinx.serialization.json.JsonElement> {
        val response = client.get("${LiveApiConfig.apiPrefix}/room/online/members") {
            omitAppAuthHeader()
            liveAuth(liveToken)
            parameter("room_id", roomId)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(ListSerializer(JsonElement.serializer())),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        return envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * roomSessionId is sent only when positive, so null, 0 or a negative value all go out as null.
     * The third constructor argument is always 0 here, and source defaults to kmp_app.
     */
    suspend fun reportOrderPaid(
        roomId: Long,
        roomSessionId: Long?,
        orderNo: String,
        liveToken: String,
        source: String = "kmp_app",
    ) {
        val response = client.post("${LiveApiConfig.apiPrefix}/orders/paid") {
            omitAppAuthHeader()
            liveAuth(liveToken)
            contentType(ContentType.Application.Json)
            setBody(
                LiveOrderPaidRequestDto(
                    roomId,
                    roomSessionId?.takeIf { it > 0 },
                    0,
                    orderNo,
                    source,
                ),
            )
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(JsonElement.serializer().nullable),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * sessionId is a String here and goes in the query next to room_id; like sendLike, a null data
     * value in a zero-code reply still throws.
     */
    suspend fun switchRoom(toRoomId: Long, sessionId: String, liveToken: String) {
        val response = client.post("${LiveApiConfig.apiPrefix}/switch/room") {
            omitAppAuthHeader()
            liveAuth(liveToken)
            parameter("room_id", toRoomId)
            parameter("session_id", sessionId)
        }
        val envelope = getAppJson().decodeFromString(
            LiveEnvelope.serializer(JsonElement.serializer().nullable),
            response.bodyAsText(),
        )
        if (envelope.code != 0) throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
        envelope.data ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
    }

    /**
     * Builds the chat WebSocket URL from wsBaseUrl, inserting the token, room and session values
     * as given. A blank shareCode adds nothing, while "abc" appends &share_code=abc.
     */
    fun buildChatWsUrl(roomId: Long, liveToken: String, sessionId: String, shareCode: String = ""): String {
        val shareSuffix = shareCode.takeIf { it.isNotBlank() }?.let { "&share_code=$it" }.orEmpty()
        return "${LiveApiConfig.wsBaseUrl}/api/v3/live/chat?token=$liveToken&room_id=$roomId&session_id=$sessionId$shareSuffix"
    }

    /**
     * Adds the live token as X-Token; the endpoints that use the app token set "Authori-zation"
     * directly instead.
     */
    private fun HttpRequestBuilder.liveAuth(liveToken: String) {
        header("X-Token", liveToken)
    }

    /**
     * Checks a chat send reply from the raw JSON, so the body code and the HTTP status both decide
     * the outcome.
     */
    private suspend fun unwrapLiveChatCommand(response: HttpResponse) {
        // A body that is not a JSON object, including malformed text, becomes a
        // LiveBusinessException with code 500 instead of a parse error.
        val root = try {
            getAppJson().parseToJsonElement(response.bodyAsText()).jsonObject
        } catch (_: Exception) {
            throw LiveBusinessException(HttpStatusCode.InternalServerError.value, "直播服务响应异常")
        }
        // When the body has no numeric code, the HTTP status stands in, so a body of {} with
        // status 500 yields code 500.
        val code = root["code"]?.jsonPrimitive?.intOrNull ?: response.status.value
        // msg takes precedence over message; if both are missing or JSON null, the fixed fallback
        // text is used.
        val message = root["msg"]?.jsonPrimitive?.contentOrNull
            ?: root["message"]?.jsonPrimitive?.contentOrNull
            ?: "消息发送失败"
        // Success needs both a zero code and a 2xx status, so {"code":0} with status 503 still
        // throws, carrying code 0.
        if (code == LIVE_SUCCESS_CODE && response.status.value in 200..299) return
        // A 401 whose message mentions muting is reported as 40301.
        throw LiveBusinessException(
            if (code == HttpStatusCode.Unauthorized.value && message.contains("禁言")) LIVE_CHAT_BANNED_CODE else code,
            message,
        )
    }

    private companion object {
        @Deprecated("聊天接口不再需要 type 参数")
        const val STORE_ORDER_TYPE = 0
    }
}
