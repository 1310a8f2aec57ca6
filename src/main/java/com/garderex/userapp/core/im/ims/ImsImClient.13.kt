/*
 * Turns IMS server JSON into ImMessage events and replays recalls of customer-service messages,
 * while every ImClient member not overridden here goes to the delegate. synchronizeRecalls pages
 * through each known conversation's recall records and marks them in recalls. message() builds an
 * ImMessage from a JSON record and remembers which target its id belongs to in knownMessages.
 * publish() emits the result on mutableEvents. Each call carries a captured revision, and work is
 * dropped or cancelled once revision no longer matches it.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.im.UnavailableImClient
import com.garderex.userapp.core.im.buildImPeerId
import com.garderex.userapp.core.util.currentTimeMillis
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ImsImClient(
    delegate: UnavailableImClient,
    private val api: ImsApi
) : ImClient by delegate {
    /**
     * No replay or buffer, so emit suspends until every current subscriber takes the event, and
     * events sent with no subscribers are lost.
     */
    private val mutableEvents = MutableSharedFlow<ImEvent>()
    /**
     * Maps message id to the target key it was built for, so recalls are only replayed for
     * messages already handed out.
     */
    private val knownMessages = MutableStateFlow<Map<String, String>>(emptyMap())
    private val recalls = ImsRecallState()
    /**
     * A captured copy that no longer equals this value marks the work started with it as stale.
     */
    private var revision = 0L

    /**
     * While null, synchronizeRecalls does nothing.
     */
    private var user: ImUser? = null

    private suspend fun synchronizeRecalls(captured: Long) {
        val currentUser = user ?: return
        for ((key, item) in getConversations()) {
            val scene = item.text("scene").ifBlank { "cs" }
            if (scene != "cs") continue
            // Skips conversations with no message built by message() yet.
            if (knownMessages.value.values.none { it == key }) continue
            var beforeId = "0"
            while (true) {
                val page = api.get(
                    "/conversations/${item.text("id")}/recalls",
                    mapOf("before_id" to beforeId)
                ).items()
                // The request suspends, so the revision is checked again before any of its results
                // are used.
                if (captured != revision) return
                for (record in page) {
                    val messageId = record.text("id")
                    // Marks the record as recalled before the message is rebuilt, so message()
                    // should report it as recalled.
                    recalls.observe(captured, messageId, true)
                    if (knownMessages.value[messageId] == key) {
                        publish(message(record, targetFor(key, item), currentUser, captured), currentUser, captured)
                    }
                }
                // A full page of 100 records means older recalls may still follow.
                if (page.size < 100) break
                val nextBeforeId = page.last().text("id")
                // Stops with IllegalStateException when the cursor is blank or repeats, instead of
                // fetching the same page forever.
                check(nextBeforeId.isNotBlank() && nextBeforeId != beforeId) { "撤回记录分页未前进" }
                // Ends this conversation's paging; the next conversation's first request then hits
                // the return above.
                if (captured != revision) break
                beforeId = nextBeforeId
            }
        }
    }

    private suspend fun publish(message: ImMessage, source: ImUser, captured: Long) {
        // Cancelling, not returning, also stops synchronizeRecalls when the revision changes.
        if (captured != revision) throw CancellationException()
        // The revision is checked again when the event is actually sent, because recalls.notify
        // may run it later.
        val emit: suspend () -> Unit = {
            if (captured != revision) throw CancellationException()
            mutableEvents.emit(ImEvent.MessageReceived(message))
        }
        if (message.recalled) {
            // A recall with no subscribers is dropped without touching recalls.
            if (mutableEvents.subscriptionCount.value == 0) return
            recalls.notify(captured, message.messageId, emit)
            return
        }
        emit()
    }

    private fun message(item: JsonObject, target: ImTarget, source: ImUser, captured: Long): ImMessage {
        if (captured != revision) throw CancellationException()
        val key = targetKey(target)
        // The returned flag, not recalled_at alone, decides whether the message is shown as
        // recalled.
        val stale = recalls.observe(
            captured,
            item.text("id"),
            item["recalled_at"] != null && item["recalled_at"] !is JsonNull
        )
        // The revision is checked inside update, so a change during the build leaves the map as it
        // was.
        knownMessages.update { values ->
            if (captured == revision) values + (item.text("id") to targetKey(target)) else values
        }
        val content = if (stale) {
            buildJsonObject { put("text", "客服撤回了一条消息") }
        } else {
            item["content"]?.jsonObject ?: buildJsonObject {}
        }
        val type = when (item.text("message_type")) {
            "text" -> ImMessageType.TEXT
            "image" -> ImMessageType.IMAGE
            "video" -> ImMessageType.VIDEO
            "audio" -> ImMessageType.AUDIO
            "emoji" -> ImMessageType.EMOJI
            "order", "custom" -> ImMessageType.CUSTOM
            else -> ImMessageType.UNKNOWN
        }
        val conversation = getConversations()[key] ?: buildJsonObject {}
        // Read and delivered sequence numbers are taken only when the stored conversation is the
        // one this message came from; otherwise they stay empty.
        val conversationForMessage = conversation.takeIf {
            it.text("id") == item.text("conversation_id")
        }
        val fromSelf = item.text("sender_type") == "user" && item.text("sender_id") == source.rawUserId
        // Primitive values keep their raw text; objects and arrays become JSON text.
        val media = content.mapValues { (_, value) ->
            (value as? JsonPrimitive)?.content ?: value.toString()
        }
        // Later maps win on key clashes, so media + imsMetadata + orderMetadata lets IMS and order
        // keys replace content keys of the same name.
        val imsMetadata = mapOf(
            "ims_protocol" to "3",
            "ims_seq" to item.text("seq"),
            "ims_peer_read_seq" to conversationForMessage?.text("peer_read_seq").orEmpty(),
            "ims_peer_delivered_seq" to conversationForMessage?.text("peer_delivered_seq").orEmpty()
        )
        // Only order messages without orderType get this metadata, e.g. content {order_id: "A1",
        // id: "7"} gives orderNo "A1" and orderId "7".
        val orderMetadata = if (item.text("message_type") == "order" && content.text("orderType").isBlank()) {
            mapOf(
                "kind" to "business_order",
                "schema" to "1",
                "clientType" to "kmp_app",
                "orderType" to "mallOrder",
                "orderNo" to content.text("order_id"),
                "orderId" to content.text("id")
            )
        } else emptyMap()
        val sender = (conversation["members"] as? JsonArray)
            ?.map { it.jsonObject }
            ?.firstOrNull { it.text("user_id") == item.text("sender_id") }
        val senderName = when {
            fromSelf -> source.nickname
            target.scene == ImScene.CUSTOMER_SERVICE -> {
                val agentId = conversation.text("agent_id")
                // The agent name is used only if the conversation's agent_id is the sender and the
                // name is not blank; otherwise the fixed label is used.
                agentId.takeIf { conversation.text("agent_id") == item.text("sender_id") }
                    ?.let { conversation.text("agent_name") }
                    ?.takeIf(String::isNotBlank)
                    ?: "客服"
            }
            else -> sender?.text("nickname")?.takeIf(String::isNotBlank) ?: "用户 ${item.text("sender_id")}"
        }
        val avatar = if (fromSelf) source.avatarUrl else sender?.text("avatar")?.takeIf(String::isNotBlank)
        return ImMessage(
            messageId = item.text("id"),
            peerId = target.id,
            scene = target.scene,
            senderId = if (fromSelf) {
                source.id
            } else if (item.text("sender_type") == "agent") {
                "admin_${item.text("sender_id")}"
            } else {
                // toLong throws NumberFormatException when sender_id is blank or not a number.
                buildImPeerId(item.text("sender_id").toLong())
            },
            senderName = senderName,
            senderAvatarUrl = avatar,
            text = content.text("text"),
            createdAtEpochMillis = timestamp(item.text("created_at")),
            recalled = stale,
            type = type,
            mediaUrl = content.text("url").takeIf(String::isNotBlank)
                ?.let(api::mediaURL),
            durationSeconds = content["duration"]?.jsonPrimitive?.intOrNull ?: 0,
            customType = if (item.text("message_type") == "order") {
                "order"
            } else {
                // A blank custom_type on a non-order message gives null.
                content.text("custom_type").takeIf(String::isNotBlank)
            },
            localId = item.text("client_msg_id").takeIf(String::isNotBlank),
            mediaMetadata = media + imsMetadata + orderMetadata
        )
    }

    /**
     * Parses ISO-8601 text, e.g. "1970-01-01T00:00:01Z" gives 1000; text that fails to parse gives
     * 0.
     */
    private fun timestamp(value: String): Long = runCatching {
        Instant.parse(value).toEpochMilliseconds()
    }.getOrDefault(0)

    /**
     * toULong keeps the random part non-negative, e.g. -1 prints as 18446744073709551615.
     */
    private fun key(): String = "ims-${currentTimeMillis()}-${Random.nextLong().toULong()}"
}
