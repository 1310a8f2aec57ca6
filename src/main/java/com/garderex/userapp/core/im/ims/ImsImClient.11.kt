/*
 * Sends and recovers chat messages for the signed-in user over a WebSocket, turning replayed
 * outbox requests into messages through sent. Each operation first captures revision and compares
 * it again later, so work begun under an older account or environment stops with a
 * CancellationException. Conversation entries sit in a versioned state flow that changes only
 * through compare-and-set retries.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ImsImClient(
    private val outbox: ImsOutbox
) : ImClient {
    /**
     * Any change makes operations that captured an older value cancel instead of writing stale
     * results.
     */
    internal var revision = 0L
    private var socket: WebSocketSession? = null
    private var user: ImUser? = null
    private var teams: Map<String, JsonObject> = emptyMap()
    /**
     * The version rises by one on each successful replacement, starting from zero.
     */
    private val cache = MutableStateFlow(ConversationCache(0L, emptyMap()))
    private val mutableTyping = MutableStateFlow<Map<String, Long>>(emptyMap())

    suspend fun recoverPending() {
        // Without a logged-in user, recovery is skipped entirely rather than failing.
        val source = user ?: return
        val captured = revision
        outbox.recover { request: ImsPendingRequest, obj: JsonObject ->
            val entry = getConversations().entries.firstOrNull { it.value.text("id") == request.conversationId }
            // Without a known conversation, the target is rebuilt from the prefixed target id.
            val target = entry?.let { targetFor(it.key, it.value) } ?: when {
                // For example, a target id of "private:42" yields id "42" with the PRIVATE scene;
                // unprefixed ids fall to customer service, labelled by the team's name when one is
                // known.
                request.targetId.startsWith("private:") ->
                    ImTarget(request.targetId.removePrefix("private:"), ImScene.PRIVATE, "私聊")
                request.targetId.startsWith("group:") ->
                    ImTarget(request.targetId.removePrefix("group:"), ImScene.GROUP, "群聊")
                else -> ImTarget(
                    request.targetId,
                    ImScene.CUSTOMER_SERVICE,
                    teams[request.targetId]?.text("name").orEmpty().ifBlank { "客服" }
                )
            }
            sent(obj, target, source, captured)
        }
    }

    override suspend fun recoverMessage(target: ImTarget, clientMessageId: String): ImMessage? {
        val source = checkNotNull(user) { "客服尚未登录" }
        val captured = revision
        var recovered: ImMessage? = null
        outbox.recoverMessage(
            targetKey(target),
            getConversations()[targetKey(target)]?.text("id").orEmpty(),
            clientMessageId,
            getConversations()[targetKey(target)]?.roundId()
        ) { _: ImsPendingRequest, obj: JsonObject ->
            if (captured != revision) throw CancellationException()
            recovered = sent(obj, target, source, captured)
        }
        // Checked again after the outbox call returns, so a message recovered just before a switch
        // is discarded.
        if (captured != revision) throw CancellationException()
        return recovered
    }

    suspend fun typing(target: ImTarget) {
        // Without an open socket the typing signal is silently dropped.
        val session = socket ?: return
        val payload = buildJsonObject {
            put("type", "typing")
            put("conversation_id", conversation(target).text("id"))
        }
        session.send(Frame.Text(payload.toString()))
    }

    fun clearTyping() {
        mutableTyping.value = emptyMap()
    }

    private fun updateCache(captured: Long, transform: (Map<String, JsonObject>) -> Map<String, JsonObject>) {
        // Retries when another writer replaced the cache between the read and the compare-and-set,
        // so transform may run more than once.
        while (true) {
            val previous = cache.value
            if (captured != revision) throw CancellationException("消息账号或环境已变化")
            if (cache.compareAndSet(previous, ConversationCache(previous.version + 1, transform(previous.items)))) return
        }
    }

    private class ConversationCache(val version: Long, val items: Map<String, JsonObject>)
}
