/*
 * Sends custom IM messages: sendCustom checks the type and builds a JSON content body,
 * messageRequest turns it into a pending request, and sent turns the server response into a
 * published message. The session revision and the storage namespace are captured before suspending
 * steps and compared afterwards. Any change throws CancellationException, so a stale session
 * neither sends nor publishes. A retry reuses its stored original request only if it matches the
 * new call exactly.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMediaFile
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ImsImClient(
    context: android.content.Context,
    private val tokens: TokenStore,
    private val baseUrl: String,
    private val error: ImsErrorBridge,
) : ImClient {
    /**
     * Only "order", "ORDER" and "invite" pass the check, and both order spellings become
     * message_type order. Invites read groupId; orders read orderId, then order_id. A missing key
     * becomes an empty string.
     */
    override suspend fun sendCustom(
        target: ImTarget,
        customType: String,
        payload: Map<String, String>,
        senderName: String,
        clientMessageId: String
    ): ImMessage {
        // User and revision are taken before any suspension so that sent can reject a reply
        // arriving after logout or a session change.
        val source = user ?: throw IllegalStateException("客服尚未登录")
        val captured = revision
        require(customType in setOf("order", "ORDER", "invite")) { "暂不支持该消息类型" }
        val content = buildJsonObject {
            put("client_msg_id", clientMessageId)
            if (customType == "invite") {
                put("message_type", "custom")
                put("custom_type", "invite")
                put("group_code", payload["groupId"].orEmpty())
            } else {
                put("message_type", "order")
                put("order_id", payload["orderId"] ?: payload["order_id"].orEmpty())
            }
        }
        val request = messageRequest(target, clientMessageId, "rich-messages", content)
        return sent(outbox.submit(request), target, source, captured)
    }

    /**
     * Only customer-service conversations need a round id. If the basic conversation lacks one,
     * details are fetched and must carry one, or sending fails.
     */
    private suspend fun sendConversation(target: ImTarget): JsonObject {
        val conversation = conversation(target)
        if (target.scene != ImScene.CUSTOMER_SERVICE || roundId(conversation) != null) return conversation
        val detailed = details(target)
        return detailed.takeIf { roundId(it) != null }
            ?: throw IllegalStateException("客服接待信息不完整，请刷新后重试")
    }

    private suspend fun messageRequest(
        target: ImTarget,
        requestId: String,
        path: String,
        content: JsonObject,
        file: ImMediaFile? = null,
    ): ImsPendingRequest {
        val namespace = api.storageNamespace()
        val captured = revision
        val key = targetKey(target)
        // A stored request with the same target key and client message id marks this call as a
        // retry.
        val pending = outbox.originalRequest(key, requestId)
        // The session or storage namespace changed while waiting
        if (captured != revision || api.storageNamespace() != namespace) throw CancellationException()
        pending?.let { original ->
            if (original.namespace != namespace) throw CancellationException()
            // round_id is removed because it was added to the stored intent for customer-service
            // targets, while new content never has it.
            val originalContent = Json.parseToJsonElement(original.intent).jsonObject.minus("round_id")
            check(
                original.path == path &&
                    JsonObject(originalContent) == content &&
                    original.mimeType == file?.mimeType &&
                    when {
                        // Media must match byte for byte, and media present on only one side fails
                        // the check.
                        original.media != null && file != null -> original.media.contentEquals(file.bytes)
                        original.media == null && file == null -> true
                        else -> false
                    },
            ) { "重试请求与原始消息不一致" }
            return original
        }
        val conversation = sendConversation(target)
        // Checked again because sendConversation suspends.
        if (captured != revision || api.storageNamespace() != namespace) throw CancellationException()
        val body = if (target.scene == ImScene.CUSTOMER_SERVICE) {
            // requireNotNull cannot fail here, since sendConversation guarantees a round id for
            // this scene.
            JsonObject(content + ("round_id" to JsonPrimitive(requireNotNull(roundId(conversation)))))
        } else content
        return ImsPendingRequest(
            namespace = namespace,
            clientMessageId = requestId,
            conversationId = conversation.text("id"),
            targetKey = key,
            path = path,
            intent = body.toString(),
            media = file?.bytes,
            mimeType = file?.mimeType,
        )
    }

    internal suspend fun sent(
        response: JsonObject,
        target: ImTarget,
        source: ImUser,
        captured: Long,
    ): ImMessage {
        // The reply is dropped if the revision moved or another user has logged in since the send
        // began.
        if (captured != revision || user?.id != source.id) throw CancellationException()
        // Both capitalised and lower-case keys are accepted.
        val element = response["Message"] ?: response["message"] ?: throw IllegalStateException("消息响应无效")
        val wire = message(element.jsonObject, target, source, captured)
        publish(wire, source, captured)
        return wire
    }
}
