/*
 * Loads the customer-service team list and the legacy customer-service chat history for the
 * signed-in account. Both calls read the current owner first and read it again after the remote
 * work. If the account changed in between, they abandon the result with a CancellationException.
 * History runs inside safeApiCall: it sends a cursor-paged GET, decodes the response envelope,
 * then maps each raw entry into an ImMessage with a preview text, a message type and an optional
 * media URL. Session-expired codes notify a listener attached to the request before throwing;
 * other non-success codes become business exceptions.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.CustomerServiceTeam
import com.garderex.userapp.domain.repository.CustomerServiceHistory
import com.garderex.userapp.domain.repository.LegacyCustomerRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * owner is called on each request to get the current account; a blank value counts as signed out.
 */
internal class LegacyCustomerRepositoryImpl(
    private val client: HttpClient,
    private val directory: SettingsRepository,
    private val owner: () -> String,
) : LegacyCustomerRepository {
    /**
     * Delegates to the settings repository. The owner check after the fetch means a list loaded
     * for one account is never returned once another account is active.
     */
    override suspend fun teams(): ApiResult<List<CustomerServiceTeam>> {
        val sessionOwner = owner()
        if (sessionOwner.isBlank()) return ApiResult.Error(401, "请先登录")
        return directory.getCustomerServiceTeams().also {
            if (owner() != sessionOwner) throw CancellationException("客服账号已变化")
        }
    }

    override suspend fun history(
        team: String,
        timestamp: Long?,
        id: Int?,
    ): ApiResult<CustomerServiceHistory> = safeApiCall {
        require(team.isNotBlank()) { "旧客服历史游标无效" }
        // The cursor is all or nothing: both values are null for the first page, or timestamp >= 0
        // and id > 0 for later pages. For example, (null, 5) or (10, 0) fails here.
        require((timestamp == null && id == null) || (timestamp != null && timestamp >= 0 && id != null && id > 0)) { "旧客服历史游标无效" }
        val sessionOwner = owner()
        check(sessionOwner.isNotBlank()) { "请先登录" }
        // The page size is fixed at 20. The before* parameters are sent only when a cursor is
        // given.
        val statement = client.prepareGet("im/cs/messages") {
            parameter("teamCode", team)
            parameter("limit", 20)
            timestamp?.let { parameter("beforeTimestamp", it) }
            id?.let { parameter("beforeId", it) }
        }
        val response = statement.execute()
        // The listener is taken from the request attributes and used only in the session-expired
        // branch below.
        val unauthorizedListener = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = response.bodyAsText()
        // data is decoded as a plain JsonObject, so every field below is read by name.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), text)
        if (envelope.code in SUCCESS_CODES) {
            val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            // Same account check as in teams, made after the network call and before any mapping.
            val currentOwner = owner()
            if (currentOwner != sessionOwner) {
                throw CancellationException("客服账号已变化")
            }
            val response =
                data["messages"]?.jsonArray
            // 缺少 `messages` 数组时视为响应无效。
                ?: throw IllegalStateException("旧客服历史响应无效")
                // The optional sessionEvent is appended after the page's messages so it goes
                // through the same mapping; a non-object value is dropped.
                val rawEvents = response +
                listOfNotNull(data["sessionEvent"] as? JsonObject)
                val messages = rawEvents.mapNotNull { element ->
                    val envelope = element.jsonObject
                    // The payload may arrive as an object or as a JSON string. An unparseable
                    // string or any other shape becomes an empty object, so the field lookups
                    // below still run.
                    val payload = envelope["payload"]?.let { payload ->
                        when (payload) {
                            is JsonObject -> payload
                            is JsonPrimitive -> runCatching { appJson.parseToJsonElement(payload.content).jsonObject }.getOrNull()
                            else -> null
                        }
                    } ?: buildJsonObject {}
                    // 带平台协调标记的消息直接跳过。
                    if (payload.value("text").startsWith("@@SB_CS_PLATFORM_V1@@")) return@mapNotNull null
                    val messageType = envelope.value("type")
                    // Preview text for each kind. For example, type "file" with name "a.pdf" gives
                    // "[文件] a.pdf". Order entries use orderNo and fall back to orderId. Unknown
                    // types become "[历史消息]".
                    val text = when (messageType) {
                        "text" -> payload.value("text")
                        "CS_ACCEPT" -> "客服已接入"
                        "CS_TRANSFER" -> "会话已转接"
                        "CS_END" -> "接待已结束"
                        "image", "video", "audio", "emoji" -> mapOf("image" to "[图片]", "video" to "[视频]", "audio" to "[语音]", "emoji" to "[表情]")[messageType].orEmpty()
                        "file" -> "[文件] ${payload.value("name")}"
                        "business_order", "business_shortcut", "order" -> if (payload.value("kind") == "shortcut" || messageType == "business_shortcut") "[业务办理] ${payload.value("title")}" else "[订单] ${payload.value("orderNo").ifBlank { payload.value("orderId") }}"
                        else -> "[历史消息]"
                    }
                    // Kinds without their own display type, such as file, order and the session
                    // events, are shown as TEXT.
                    val type = when (messageType) {
                        "text" -> ImMessageType.TEXT
                        "image", "emoji" -> ImMessageType.IMAGE
                        "video" -> ImMessageType.VIDEO
                        "audio" -> ImMessageType.AUDIO
                        else -> ImMessageType.TEXT
                    }
                    // 视频地址嵌套在 `video.url` 中。
                    val mediaValue = if (messageType == "video") (payload["video"] as? JsonObject)?.value("url").orEmpty() else payload.value("url").ifBlank { payload.value("emojiUrl") }
                    // 只保留不带用户信息的 HTTPS 地址。
                    val mediaUrl = runCatching { Url(mediaValue) }.getOrNull()
                        ?.takeIf { parsedUrl ->
                            parsedUrl.protocol == URLProtocol.HTTPS &&
                            parsedUrl.user.isNullOrBlank() &&
                            parsedUrl.password.isNullOrBlank()
                        }
                        ?.toString()
                    // `messageId` 为空时改用 `historyId` 生成编号。
                    val sourceId = envelope.value("messageId").ifBlank {
                        // For example, historyId "42" becomes "record-42", and the final id
                        // becomes "legacy-record-42".
                        envelope.value("historyId").takeIf { it.isNotBlank() }?.let { "record-$it" }.orEmpty()
                    }
                    // Entries with neither messageId nor historyId are dropped, so every returned
                    // message has a non-empty id.
                    if (sourceId.isBlank()) return@mapNotNull null
                    // The sender name falls back to "客服" when senderData is missing or its name is
                    // blank. The timestamp is 0 when it is absent or not a long.
                    ImMessage(
                        "legacy-$sourceId",
                        team,
                        ImScene.CUSTOMER_SERVICE,
                        envelope.value("senderId"),
                        (envelope["senderData"] as? JsonObject)?.value("name")?.ifBlank { "客服" } ?: "客服",
                        null,
                        text,
                        envelope["timestamp"]?.jsonPrimitive?.longOrNull ?: 0,
                        type = type,
                        mediaUrl = mediaUrl,
                    )
                }
                // hasMore defaults to false. nextTimestamp and nextId are null when absent, which
                // matches the empty cursor that history accepts.
                CustomerServiceHistory(
                    messages = messages,
                    hasMore = data["hasMore"]?.jsonPrimitive?.booleanOrNull ?: false,
                    nextTimestamp = data["nextTimestamp"]?.jsonPrimitive?.longOrNull,
                    nextId = data["nextId"]?.jsonPrimitive?.intOrNull,
                )
        } else if (envelope.code in SESSION_EXPIRED_CODES) {
            // The listener is notified before the exception is thrown, so it runs even though the
            // caller only sees the failure.
            unauthorizedListener?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        } else {
            // The server message goes through toSafeUserMessage before it is put into the
            // exception.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

}
