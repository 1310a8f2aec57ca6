/*
 * Keeps a realtime message connection open: one loop opens a WebSocket, asks it to watch, waits
 * for a "watching" reply and then reads event frames until the socket closes or fails. Results
 * leave through three flows: the connection state, a SharedFlow of ImEvent, and a map from
 * conversation keys to typing-expiry times. Each deduplicated event triggers synchronize. Message
 * events also fetch that one message by its sequence number and pass it to publish. The socket,
 * user and revision fields are shared with the rest of the class, and revision is read before a
 * fetch so that a result from an older session can be dropped.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImConnectionState
import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.util.currentTimeMillis
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

class ImsImClient : ImClient {
    /**
     * api supplies both the HTTP client used to open the socket and the get call used to load
     * single messages.
     */
    private val api = ImsApi()

    /**
     * Starts DISCONNECTED; this loop sets CONNECTED only after the watch is confirmed and the
     * first synchronize has returned.
     */
    private val mutableConnection = MutableStateFlow(ImConnectionState.DISCONNECTED)
    /**
     * With no replay or extra buffer, emit suspends until every current collector takes the event,
     * and an event emitted with no collector is lost.
     */
    private val mutableEvents = MutableSharedFlow<ImEvent>()
    /**
     * Values are epoch-millisecond expiry times, set to currentTimeMillis plus 3000 when the
     * typing event arrives.
     */
    private val mutableTyping = MutableStateFlow<Map<String, Long>>(emptyMap())
    
    private var socket: WebSocketSession? = null
    private var user: ImUser? = null
    /**
     * Compared before and after a message fetch; if it changes in between, the fetched result
     * belongs to an older session and is skipped.
     */
    private var revision = 0L

    // Opens the watch socket, confirms the watch, synchronizes and then applies incoming
    // events until the socket drops; failures are retried with a doubling delay.
    private suspend fun reconnect() {
        // Reset to one second once a connection is confirmed, and doubled after each pass up to a
        // 30-second cap, giving waits of 1, 2, 4, 8, 16, 30, 30 seconds.
        var delayMs = 1000L
        // The set is insertion-ordered and outlives reconnects, so an event that is replayed after
        // a reconnect is handled only once.
        val seen = linkedSetOf<String>()
        while (coroutineContext.isActive) {
            try {
                ensureReady()
                val websocket = api.http.webSocketSession(api.socketURL())
                socket = websocket
                try {
                    websocket.send(Frame.Text("""{"type":"watch"}"""))
                    // Waits at most ten seconds for the first frame; a timeout gives null, which
                    // becomes an exception and takes the retry path.
                    val confirmation = withTimeoutOrNull(10_000) { websocket.incoming.receive() }
                        ?: throw IllegalStateException("实时消息监听确认超时")
                    // The first frame must be text whose JSON type is "watching"; any other frame
                    // counts as an unconfirmed watch.
                    if (confirmation !is Frame.Text ||
                        Json.parseToJsonElement(confirmation.readText()).jsonObject.text("type") != "watching"
                    ) throw IllegalStateException("实时消息监听尚未确认")
                    synchronize()
                    delayMs = 1000L
                    mutableConnection.value = ImConnectionState.CONNECTED
                    // When the incoming channel closes, the loop ends normally, the finally block
                    // runs, and the delay below still applies.
                    for (frame in websocket.incoming) {
                        if (frame !is Frame.Text) continue
                        val event = Json.parseToJsonElement(frame.readText()).jsonObject
                        val eventType = event.text("event_type")
                        // Typing events are handled before deduplication, so they need no event_id
                        // and never trigger synchronize.
                        if (eventType == "conversation.typing") {
                            // An agent typing marks its conversation for a few seconds.
                            val data = event["data"] as? JsonObject
                            if (data?.text("member_type") == "agent") {
                                // The event's aggregate_id is matched against each conversation's
                                // id field, and the typing flow records the map key of the first
                                // match.
                                val key = getConversations().entries.firstOrNull {
                                    it.value.text("id") == event.text("aggregate_id")
                                }?.key
                                if (key != null) {
                                    mutableTyping.update {
                                        it + (key to (currentTimeMillis() + 3_000))
                                    }
                                }
                            }
                            continue
                        }
                        val eventId = event.text("event_id")
                        // Events with a blank id are dropped, and seen.add returns false for a
                        // repeat, so a duplicate is skipped.
                        if (eventId.isBlank() || !seen.add(eventId)) continue
                        // Removing the first element of the linked set evicts the oldest id, which
                        // keeps the set at 2048 entries.
                        if (seen.size > 2_048) seen.remove(seen.first())
                        if (
                            eventType == "group.member.removed" ||
                            eventType == "group.disbanded"
                        ) {
                            // If data is missing, an empty object is used, so the departed list is
                            // empty and no control message is emitted.
                            val data = event["data"]?.jsonObject ?: JsonObject(emptyMap())
                            val departed = (data["departed_user_ids"] as? JsonArray)
                                ?.map { it.jsonPrimitive.content }.orEmpty()
                            val currentUser = user
                            val item = getConversations().entries.firstOrNull {
                                it.value.text("id") == event.text("aggregate_id") &&
                                    it.value.text("scene") == "group"
                            }
                            if (currentUser != null && currentUser.rawUserId in departed && item != null) {
                                val localTarget = targetFor(item.key, item.value)
                                // Only a JSON boolean true gives "disband"; an absent, null or
                                // non-boolean value gives "kick".
                                val disbanded = data["disbanded"]?.jsonPrimitive?.booleanOrNull == true
                                // The id comes from the event id, so each removal event yields one
                                // distinct control message.
                                val control = ImMessage(
                                    id = "ims-control-$eventId",
                                    conversationId = localTarget.id,
                                    scene = ImScene.GROUP,
                                    senderId = "system",
                                    senderName = "系统",
                                    senderAvatar = null,
                                    text = "",
                                    sentAtMs = timestamp(event.text("occurred_at")),
                                    messageType = ImMessageType.CUSTOM,
                                    revoke = "kick",
                                    metadata = mapOf(
                                        "operType" to if (disbanded) "disband" else "kick",
                                        "userIds" to departed.joinToString(",")
                                    )
                                )
                                mutableEvents.emit(ImEvent.MessageReceived(control, currentUser.id))
                            }
                        }
                        // Runs for every deduplicated event of any type, before the message fetch
                        // below.
                        synchronize()
                        if (eventType == "message.created" || eventType == "message.recalled") {
                            val data = event["data"]?.jsonObject ?: continue
                            val conversationId = event.text("aggregate_id")
                            // Sequence 0 is skipped because after_seq is the sequence minus one
                            // and would wrap around; for seq 5 the request is after_seq=4,
                            // limit=1, and it expects seq 5 back.
                            val sequence = data.text("seq").toULongOrNull() ?: continue
                            if (sequence == 0uL) continue
                            val item = getConversations().entries.firstOrNull {
                                it.value.text("id") == conversationId
                            } ?: continue
                            val currentUser = user ?: continue
                            val captured = revision
                            val payload = api.get(
                                "/conversations/$conversationId/messages",
                                mapOf(
                                    "after_seq" to (sequence - 1uL).toString(),
                                    "limit" to "1"
                                )
                            )
                            // Exactly one item is required; an empty or multi-item page skips the
                            // event.
                            val raw = payload.items().singleOrNull() ?: continue
                            // Drop the result if the session changed while it was loading.
                            if (captured != revision) continue
                            // A mismatch throws, which closes this socket and reconnects after the
                            // doubled delay.
                            if (raw.text("id") != data.text("message_id") ||
                                raw.text("seq") != sequence.toString()
                            ) throw IllegalStateException("消息通知与记录不一致")
                            val target = targetFor(item.key, item.value)
                            publish(message(raw, target, currentUser, captured), currentUser, captured)
                        }
                    }
                } finally {
                    // The field is cleared only if it still refers to this session, so a different
                    // session stored there is left alone.
                    if (socket === websocket) socket = null
                    websocket.close()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the loop stops instead of retrying.
                throw e
            } catch (e: Exception) {
                // Retried after the delay below.
            }
            // Applies after both failures and normal closes, so every reconnect waits at least one
            // second.
            delay(delayMs)
            delayMs = minOf(delayMs * 2, 30_000L)
        }
    }
}
