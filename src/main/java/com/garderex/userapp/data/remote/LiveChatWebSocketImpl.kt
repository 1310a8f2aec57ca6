package com.garderex.userapp.data.remote

import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.data.remote.dto.ChatSendDto
import com.garderex.userapp.data.remote.dto.LiveWatchHeartbeatDto
import com.garderex.userapp.data.remote.dto.MetalPriceSnapshotDto
import com.garderex.userapp.domain.model.ChatMessage
import com.garderex.userapp.domain.model.ChatMessageType
import com.garderex.userapp.domain.model.MetalPriceSnapshot
import com.garderex.userapp.domain.repository.LiveChatWebSocket
import com.garderex.userapp.domain.repository.WsConnectionState
import com.garderex.userapp.domain.repository.WsEvent
import com.garderex.userapp.domain.repository.WsEventContext
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

fun reconnectAttemptAfterDisconnect(
    previousAttempt: Int,
    connectedDurationMillis: Long?,
): Int = if (
    connectedDurationMillis != null &&
    connectedDurationMillis >= STABLE_CONNECTION_RESET_MS
) {
    // A long-lived connection restarts the attempt count.
    1
} else {
    previousAttempt.coerceAtLeast(0) + 1
}

private const val CHAT_SEND_TIMEOUT_MS = 5_000L
private const val SESSION_CLOSE_TIMEOUT_MS = 1_500L
private const val STABLE_CONNECTION_RESET_MS = 30_000L

/*
 * Keeps one live-room WebSocket connection running and turns its text frames into WsEvent values.
 * connect bumps a generation counter and starts runLoop under a mutex in a fresh scope. runLoop
 * opens a session and passes each text frame through dispatch and parseEvent into the events flow;
 * after each disconnect it decides once whether to stop or retry. disconnect bumps the generation
 * and cancels the scope, so any loop or send holding an older generation stops. sendChat and
 * sendWatchHeartbeat share the session field and write only while connectionState is Connected.
 */
/**
 * 直播间 WebSocket 客户端。
 *
 * - 默认通过 [HttpClient] 建立 WebSocket 会话，可注入 sessionFactory 替换；
 * - 自动重连：最多 5 次、每次间隔 2s（收到 `kick` 后停止重连）；
 * - 发送弹幕使用 [ChatSendDto] 文本帧，接收按 type 字段解码为事件；
 * - 收到的非法 JSON / 缺 type / 未知 type 全部静默丢弃。
 */
class LiveChatWebSocketImpl(
    private val httpClient: HttpClient,
    private val dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val sessionFactory: suspend (String) -> WebSocketSession = { url -> httpClient.webSocketSession(url) },
) : LiveChatWebSocket {

    // tryEmit on this buffer never suspends the read loop. Once 64 events are waiting for slow
    // collectors, the oldest is dropped. With no replay, events emitted while nobody collects are
    // lost.
    private val _events = MutableSharedFlow<WsEvent>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: Flow<WsEvent> = _events.asSharedFlow()

    // Starts as Connecting even before connect is called; every later state change is written by
    // connect, runLoop or disconnect.
    private val _connectionState = MutableStateFlow<WsConnectionState>(WsConnectionState.Connecting)
    override val connectionState: StateFlow<WsConnectionState> = _connectionState.asStateFlow()

    // A new scope and job are created on every connect and cleared by disconnect.
    private var scope: CoroutineScope? = null
    private var connectJob: Job? = null
    // Holds a session only while it belongs to the current loop; runLoop's finally and disconnect
    // clear it, and the send methods read it from other threads.
    @Volatile
    private var session: WebSocketSession? = null
    // Each connect and disconnect increments this. From 0, connect goes to 1 through disconnect
    // and then to 2, and the loop captures 2. A later disconnect makes it 3, so that loop sees 3 ≠
    // 2 and returns.
    @Volatile
    private var connectionGeneration: Long = 0
    // Set by dispatch when a Kicked event arrives, and reset only when a new connect's job takes
    // the mutex.
    private var kicked: Boolean = false
    // A new loop cannot start until the previous loop leaves withLock, which includes its bounded
    // close in finally.
    private val connectionMutex = Mutex()

    // Disconnecting first invalidates any earlier loop, and the captured generation ties the new
    // loop to this call.
    override fun connect(wsUrl: String, roomId: Long, roomSessionId: Long) {
        disconnect() // 重入时先断开旧连接
        connectionGeneration++
        val generation = connectionGeneration
        // Ids of zero or less become 0L.
        val context = WsEventContext(roomId = roomId.takeIf { it > 0 } ?: 0L, roomSessionId = roomSessionId.takeIf { it > 0 } ?: 0L)
        val s = CoroutineScope(dispatchers.default + SupervisorJob())
        scope = s
        _connectionState.value = WsConnectionState.Connecting
        connectJob = s.launch {
            // Waiting for the lock can span a newer connect or disconnect, so the generation is
            // checked again once the lock is held.
            connectionMutex.withLock {
                if (!isCurrentConnection(generation)) return@withLock
                kicked = false
                runLoop(wsUrl, generation, context)
            }
        }
    }

    // Each pass opens one session and reads it until it ends. The code after finally is the only
    // place that chooses between stopping, giving up and retrying.
    private suspend fun runLoop(wsUrl: String, generation: Long, fallbackContext: WsEventContext) {
        var reconnect = 0
        while (true) {
            if (!isCurrentConnection(generation)) return
            if (kicked) return
            _connectionState.value = WsConnectionState.Connecting
            var activeSession: WebSocketSession? = null
            // Stays null when the session never opened; this is passed on as a null connected
            // duration.
            var connectedAt: Long? = null

            try {
                // 记录本次会话，供 finally 中清理
                val ws = sessionFactory(wsUrl)
                activeSession = ws
                // sessionFactory suspends, so disconnect or a newer connect may have run
                // meanwhile. In that case the fresh session is closed without being published.
                if (!isCurrentConnection(generation)) {
                    ws.close()
                    return
                }
                session = ws
                connectedAt = currentTimeMillis()
                _connectionState.value = WsConnectionState.Connected
                // The loop ends when the server closes the incoming channel; a read failure goes
                // to the Exception branch instead.
                for (frame in ws.incoming) {
                    if (!isCurrentConnection(generation)) return
                    if (frame is Frame.Text) dispatch(frame.readText(), fallbackContext)
                }
                // incoming 迭代结束（服务端关闭）后按下方统一规则判定退出/重连。
            } catch (e: CancellationException) {
                // Scope cancellation is rethrown so it ends the loop without counting a retry;
                // finally still runs.
                throw e
            } catch (e: Exception) {
                // 非取消异常 → 落到下方统一规则，按重连语义退避
                AppLog.d("LiveWS", "连接异常：${e.message}")
            } finally {
                // The identity check leaves alone a session that a newer loop has already
                // published.
                if (session === activeSession) session = null
                activeSession?.let { ws ->
                    withContext(NonCancellable) {
                        // close can suspend on the closing handshake, so it is limited to 1500 ms.
                        // An exception from close still counts as closed; only a timeout falls
                        // through to cancel.
                        val closed = withTimeoutOrNull(SESSION_CLOSE_TIMEOUT_MS) {
                            try {
                                ws.close()
                            } catch (e: Exception) {
                                // 关闭失败时忽略，会话仍视为已处理
                            }
                            true
                        } == true
                        if (!closed) {
                            ws.cancel()
                        }
                    }
                }
            }

            // === 唯一的重连决策点 ===
            if (!isCurrentConnection(generation)) return
            // dispatch sets kicked before emitting, so a kick frame followed by the server closing
            // ends here with reason "kicked".
            if (kicked) {
                _connectionState.value = WsConnectionState.Disconnected(reason = "kicked")
                return
            }
            // The previous attempt count and how long the session stayed open are passed in; a
            // session that never opened passes null.
            reconnect = reconnectAttemptAfterDisconnect(
                previousAttempt = reconnect,
                connectedDurationMillis = connectedAt?.let { (currentTimeMillis() - it).coerceAtLeast(0L) },
            )
            // Once the returned count exceeds 5, the loop stops in ReconnectExhausted; it stays
            // there until connect is called again.
            if (reconnect > MAX_RECONNECT) {
                _connectionState.value = WsConnectionState.ReconnectExhausted
                return
            }
            // Between tries the state shows Disconnected with the attempt number, then Connecting
            // again after the 2 s delay.
            _connectionState.value = WsConnectionState.Disconnected(reason = "retry $reconnect")
            delay(RECONNECT_DELAY_MS)
        }
    }

    // Bumping the generation first makes a running loop and any in-flight send see themselves as
    // stale. The state then ends at Disconnected with a null reason, which connect immediately
    // replaces with Connecting.
    override fun disconnect() {
        connectionGeneration++
        val s = scope
        session = null
        scope = null
        connectJob = null
        s?.cancel()
        _connectionState.value = WsConnectionState.Disconnected(reason = null)
    }

    private fun isCurrentConnection(generation: Long): Boolean = connectionGeneration == generation

    // Returns false when there is no session, the state is not Connected, the send times out after
    // 5 s, or the send throws. Only a completed send returns true.
    override suspend fun sendChat(content: String): Boolean {
        val s = session
        if (s == null || _connectionState.value !is WsConnectionState.Connected) return false
        return try {
            val sent = withTimeoutOrNull(CHAT_SEND_TIMEOUT_MS) {
                s.send(appJson.encodeToString(ChatSendDto.serializer(), ChatSendDto(content = content)))
                true
            }
            sent == true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.d("LiveWS", "发送弹幕失败：${e.message}")
            false
        }
    }

    // Non-suspending, so it can be called without a coroutine; the result comes from sendJson.
    override fun sendWatchHeartbeat(playing: Boolean, visible: Boolean): Boolean {
        return sendJson(
            serializer = LiveWatchHeartbeatDto.serializer(),
            value = LiveWatchHeartbeatDto(playing = playing, visible = visible),
            failureMessage = "发送观看心跳失败",
        )
    }

    private fun <T> sendJson(
        serializer: SerializationStrategy<T>,
        value: T,
        failureMessage: String,
    ): Boolean {
        // The generation is captured before sending so a disconnect or reconnect during the send
        // is noticed afterwards.
        val s = session ?: return false
        val generation = connectionGeneration
        if (_connectionState.value !is WsConnectionState.Connected) return false
        return try {
            // trySend fails at once when the outgoing channel is full or closed. True means the
            // frame was queued while the same session and generation were still current and
            // Connected.
            s.outgoing.trySend(
                Frame.Text(appJson.encodeToString(serializer, value)),
            ).isSuccess && isCurrentConnection(generation) && session === s &&
                _connectionState.value is WsConnectionState.Connected
        } catch (e: Exception) {
            AppLog.d("LiveWS", "$failureMessage：${e.message}")
            false
        }
    }

    // Frames that parse to null are dropped without logging.
    private fun dispatch(text: String, fallbackContext: WsEventContext) {
        val ev = parseEvent(text, fallbackContext) ?: return
        if (ev is WsEvent.Kicked) kicked = true
        _events.tryEmit(ev)
    }

    /** 协议解码。未知 type / 坏 JSON 返回 null。 */
    internal fun parseEvent(text: String, fallbackContext: WsEventContext = WsEventContext()): WsEvent? {
        // Malformed JSON or a non-object root returns null.
        val root = try {
            appJson.parseToJsonElement(text).jsonObject
        } catch (_: Exception) {
            return null
        }
        val type = root.str("type") ?: return null
        // Positive ids in the frame win over the connection's ids. For example, room_id 0 with
        // fallback roomId 7 gives 7. room_status without room_session_id gets 0 instead of the
        // fallback. server_time is preferred over ts, else 0.
        val context = WsEventContext(
            root.str("event_id") ?: "",
            root.long("room_id")?.takeIf { it > 0 } ?: fallbackContext.roomId,
            root.long("room_session_id")?.takeIf { it > 0 }
                ?: if (type == "room_status") 0L else fallbackContext.roomSessionId,
            root.long("server_time") ?: root.long("ts") ?: 0L,
        )
        return when (type) {
            "chat" -> {
                // With a server id, the message uses that id as both its id and liveMessageId;
                // without one it gets a local id and no liveMessageId.
                val liveMessageId = root.long("id")
                val message = if (liveMessageId != null) {
                    ChatMessage(
                        liveMessageId.toString(),
                        ChatMessageType.CHAT,
                        root.long("uid") ?: root.long("user_id") ?: 0L,
                        root.str("nickname") ?: "",
                        root.str("headimg") ?: "",
                        root.str("content") ?: "",
                        root.int("member_level") ?: 0,
                        root.str("member_level_color") ?: "",
                        serverId = liveMessageId,
                    )
                } else {
                    ChatMessage(
                        localId(),
                        ChatMessageType.CHAT,
                        root.long("uid") ?: root.long("user_id") ?: 0L,
                        root.str("nickname") ?: "",
                        root.str("headimg") ?: "",
                        root.str("content") ?: "",
                        root.int("member_level") ?: 0,
                        root.str("member_level_color") ?: "",
                    )
                }
                WsEvent.Chat(message, context)
            }
            "room_like" -> {
                // A missing or non-object user gives uid 0 and the default nickname; count
                // defaults to 1.
                val user = root["user"] as? JsonObject
                WsEvent.Like(
                    user?.long("uid") ?: 0L,
                    user?.str("nickname") ?: user?.str("account") ?: "用户",
                    root.int("count") ?: 1,
                    context,
                )
            }
            "order_paid" -> WsEvent.OrderPaid(
                root.str("nickname") ?: "神秘用户",
                root.str("goods_title") ?: "",
                root.dbl("amount") ?: 0.0,
                context,
            )
            "room_explaining" -> WsEvent.Explaining(
                root.long("live_goods_id") ?: root.long("goods_id") ?: 0L,
                context,
            )
            "room_bubbling" -> WsEvent.Bubbling(root.long("live_goods_id") ?: 0L, context)
            "online_count" -> WsEvent.OnlineCount(root.int("count") ?: 0, context)
            "online_trend" -> WsEvent.OnlineCount(root.int("online_count") ?: root.int("count") ?: 0, context)
            "gold_price" -> parseGoldPrice(text)?.let { WsEvent.GoldPrice(it, context) }
            "watch_heartbeat_ack" -> WsEvent.WatchHeartbeatAck(root.long("room_session_id") ?: 0L, context)
            "kick" -> WsEvent.Kicked(root.str("content"), context)
            "error" -> WsEvent.Error(root.str("content") ?: "发送失败", context)
            "user_join" -> WsEvent.UserJoin(root.str("nickname") ?: "", root.str("headimg") ?: "", context)
            "user_leave" -> WsEvent.UserLeave(root.str("nickname") ?: "", context)
            "member_banned" -> WsEvent.MemberBanned(
                root.long("uid") ?: 0L,
                root["banned"]?.jsonPrimitive?.let { it.booleanOrNull ?: it.content.equals("true", ignoreCase = true) } ?: false,
                context,
            )
            "goods_changed" -> WsEvent.GoodsChanged(context.roomId, context)
            "room_status" -> root.int("status")?.takeIf { it in 0..2 }?.let {
                // Reached only for status 0, 1 or 2; any other or missing status yields null and
                // drops the frame. Room and session ids come from the context built above.
                WsEvent.RoomStatus(it, context.roomId, context.roomSessionId, context)
            }
            else -> null
        }
    }

    // Decodes the whole frame text a second time as a DTO; any decode failure gives null, so the
    // gold_price event is dropped.
    private fun parseGoldPrice(text: String): MetalPriceSnapshot? {
        return try {
            appJson.decodeFromString(MetalPriceSnapshotDto.serializer(), text).toDomain()
        } catch (_: Exception) {
            null
        }
    }

    // Produces ids shaped like ws_<millis>_<0..9999>.
    private fun localId(): String = "ws_${currentTimeMillis()}_${(0..9999).random()}"

    // Each helper returns null for a missing key, a JSON null or a value of the wrong type. A
    // quoted number such as "12" still parses, because the OrNull readers parse the primitive's
    // content.
    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull
    private fun JsonObject.long(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull
    private fun JsonObject.dbl(key: String): Double? = this[key]?.jsonPrimitive?.doubleOrNull

    private companion object {
        /**
         * The attempt count is compared with this after each disconnect; a count above it ends
         * reconnecting.
         */
        const val MAX_RECONNECT = 5

        /**
         * Fixed wait between attempts with no backoff growth.
         */
        const val RECONNECT_DELAY_MS = 2000L
    }
}
