/*
 * Loads a page of chat history for a target through ImsApi and turns it into ImMessage values
 * sorted by timestamp. Customer-service conversations read a timeline plus session events, and the
 * events become system notices; other scenes read sequenced messages. Each load records the
 * highest seq seen per conversation in observedSeq, sends it as a delivered receipt, and caches a
 * cursor in historyCursors so that the next older page continues from it. The revision captured at
 * the start is checked again after the calls that suspend, so a load that outlives a revision
 * change ends with CancellationException.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.util.concurrent.CancellationException

class ImsImClient(private val api: ImsApi) : ImClient {
    private var revision = 0L
    /**
     * Maps a "revision:targetKey:timestamp" key to a pair of the conversation id and the seq or id
     * to page before.
     */
    private val historyCursors = MutableStateFlow<Map<String, Pair<String, String>>>(emptyMap())
    private val observedSeq = MutableStateFlow<Map<String, JsonPrimitive>>(emptyMap())
    private var user: ImUser? = null

    override suspend fun history(target: ImTarget, beforeTimestamp: Long?, limit: Int): List<ImMessage> {
        val captured = revision
        val currentUser = user ?: error("客服尚未登录")
        val conversation = conversation(target)
        // A limit of 0 becomes 1, and a limit of 500 becomes 100.
        val pageSize = limit.coerceIn(1, 100)
        // The key has the same shape as the one cached below, so a beforeTimestamp taken from an
        // earlier page's first item finds that page's cursor.
        val key = "$captured:${targetKey(target)}:$beforeTimestamp"
        val cursor = historyCursors.value[key]
        // Without a cached cursor, the conversation's own id is used and paging falls back to
        // beforeTimestamp.
        val requestId = cursor?.first ?: conversation.text("id")
        val beforeValue = cursor?.second
        val page = mutableListOf<JsonObject>()
        val systemEvents = mutableListOf<JsonObject>()
        if (target.scene != ImScene.CUSTOMER_SERVICE) {
            val query = buildMap {
                put("latest", "true")
                put("limit", pageSize.toString())
                if (beforeValue != null) put("before_seq", beforeValue) else beforeTimestamp?.let { put("before_timestamp", it.toString()) }
            }
            page += api.get("/conversations/$requestId/messages", query).items()
        } else {
            val timelineQuery = buildMap {
                put("limit", pageSize.toString())
                if (beforeValue != null) put("before_id", beforeValue) else beforeTimestamp?.let { put("before_timestamp", it.toString()) }
            }
            page += api.get("/conversations/${conversation.text("id")}/timeline", timelineQuery).items()
            val eventQuery = buildMap {
                put("latest", "true")
                beforeTimestamp?.let { put("before_timestamp", it.toString()) }
            }
            systemEvents += api.get("/conversations/${conversation.text("id")}/events", eventQuery).items()
        }
        // Results are dropped if revision changed while the requests were suspended.
        if (captured != revision) throw CancellationException()
        val converted = page.map { message(it, target, currentUser, captured) }
        // Keep the highest sequence seen per conversation, compared as unsigned numbers.
        page.forEach { item ->
            val conversationId = item.text("conversation_id")
            val sequence = item["seq"] as? JsonPrimitive ?: return@forEach
            // A stored "9" and a new "10" compare as 9 < 10, so "10" replaces it. A seq that is
            // not a number counts as 0, and because the test is strict it never replaces anything.
            observedSeq.update { current -> if ((sequence.content.toULongOrNull() ?: 0UL) > (current[conversationId]?.content?.toULongOrNull() ?: 0UL)) current + (conversationId to sequence) else current }
        }
        observedSeq.value[conversation.text("id")]?.let { seq ->
            try {
                api.put("/conversations/${conversation.text("id")}/delivered", buildJsonObject { put("seq", seq) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed delivery receipt does not affect the loaded history.
            }
        }
        // Cache a cursor so a request before this item's timestamp can continue from it.
        page.firstOrNull()?.let { first ->
            val unix = timestamp(first.text("created_at"))
            // A later call with this item's timestamp as beforeTimestamp, in the same revision,
            // resumes from the item's seq, or from its id in customer service.
            historyCursors.update { it + ("$captured:${targetKey(target)}:$unix" to (first.text("conversation_id") to first.text(if (target.scene == ImScene.CUSTOMER_SERVICE) "id" else "seq"))) }
        }
        val systems = systemEvents
            .distinctBy { it.text("id") }
            .mapNotNull { event ->
                val type = when (event.text("event_type")) {
                    "accepted" -> "CS_ACCEPT" to "客服已接入"
                    "transferred" -> "CS_TRANSFER" to "会话已转接"
                    "closed" -> "CS_END" to "接待已结束"
                    else -> return@mapNotNull null
                }
                // Event ids become message ids with an "ims-session-" prefix, and event types
                // other than the three above are dropped.
                ImMessage("ims-session-${event.text("id")}", target.id, ImScene.CUSTOMER_SERVICE, "system", "系统", null, type.second, timestamp(event.text("created_at")), null, false, ImMessageType.SYSTEM, extraType = type.first)
            }
            .filter { item -> beforeTimestamp == null || item.timestamp < beforeTimestamp }
        if (captured != revision) throw CancellationException()
        // Recalled messages are passed to publish with the captured revision before the page is
        // returned.
        converted.filter { it.recalled }.forEach { publish(it, currentUser, captured) }
        if (captured != revision) throw CancellationException()
        return (converted + systems).sortedBy { it.timestamp }
    }
}
