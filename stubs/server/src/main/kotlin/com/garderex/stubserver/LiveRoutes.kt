/*
 * Stand-in for the live service on :8888 under /api/v3/live (envelope {code, msg, data}, success 0):
 * rooms from the seed's liveRooms, each room's goods taken from its merchant's seed products,
 * neighbours, chat history, sending (HTTP and the chat socket /api/v3/live/chat, which relays each
 * message to every viewer of the room), likes, online members, share codes, metal prices, the
 * paid-order report, room switching, anchor application status and the merchant endpoints; and
 * each living room's pull address, an HLS live playlist at /pull/live/{id}.m3u8 whose segments are
 * MPEG-TS with no programme (the stub has no camera).
 * Registered by `liveRoutes()` inside the live API's routing block. State lives in memory.
 */
package com.garderex.stubserver

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.application.pluginOrNull
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.application
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private const val LIVE = "/api/v3/live"

private val state get() = StubServer.state

/** One live state per server state, so a restarted server starts empty. */
private val liveStates: MutableMap<State, LiveState> = Collections.synchronizedMap(IdentityHashMap())
private val live get() = liveStates.getOrPut(state) { LiveState() }

/** In-memory live state: chat history, viewers, likes, share codes and paid-order reports per room. */
private class LiveState {
    val messageIds = AtomicLong(0)
    val messages = ConcurrentHashMap<Long, CopyOnWriteArrayList<JsonObject>>()
    val viewers = ConcurrentHashMap<Long, CopyOnWriteArrayList<Viewer>>()
    val likes = ConcurrentHashMap<Long, AtomicLong>()
    val shareCodes = ConcurrentHashMap<String, Long>()
    val paidOrders = CopyOnWriteArrayList<JsonObject>()
    val applications = ConcurrentHashMap<Long, JsonObject>()

    class Viewer(val user: User, val session: DefaultWebSocketServerSession)

    fun rooms(): List<JsonObject> = state.list("liveRooms")
    fun room(id: Long): JsonObject? = rooms().firstOrNull { it.str("id")?.toLongOrNull() == id }
    fun roomMessages(id: Long) = messages.getOrPut(id) { CopyOnWriteArrayList() }
    fun roomViewers(id: Long) = viewers.getOrPut(id) { CopyOnWriteArrayList() }

    /** The room as LiveRoomDto reads it, with the live online count and, while it is living, its pull address. */
    fun roomJson(room: JsonObject): JsonObject {
        val id = room.str("id")?.toLongOrNull() ?: 0L
        val pull = if (room.str("status") == "1") mapOf("play_hls_url" to JsonPrimitive(livePullUrl(id))) else emptyMap()
        return JsonObject(room + ("online_count" to JsonPrimitive(roomViewers(id).size)) + pull)
    }

    /** The room's goods: the seed products of the room's merchant, the first one being explained. */
    fun goods(room: JsonObject): List<JsonObject> {
        val roomId = room.str("id")?.toLongOrNull() ?: 0L
        val merchantId = room.str("merchant_id")
        return state.list("products").filter { it.str("merId") == merchantId }.mapIndexed { index, p ->
            val productId = p.str("id")?.toLongOrNull() ?: 0L
            buildJsonObject {
                put("live_goods_id", roomId * 1000 + productId); put("room_id", roomId)
                put("store_product_id", productId); put("sku_id", productId); put("source", 1)
                put("title", p.str("storeName").orEmpty()); put("cover_img", p.str("image").orEmpty())
                put("category", p.str("cateId").orEmpty())
                put("price", itemPrice(p).toDouble()); put("stock", p.str("stock")?.toIntOrNull() ?: 0)
                put("service_fee", p.str("totalLaborCost")?.toDoubleOrNull() ?: 0.0)
                put("additional_amount", p.str("additionalAmount")?.toDoubleOrNull() ?: 0.0)
                put("gram_weight", p.str("weight")?.toDoubleOrNull() ?: 0.0)
                put("status", 1); put("sort_order", index); put("is_explaining", index == 0)
                put("metal_type", p.str("metalType")?.toIntOrNull() ?: 0)
                put("product", buildJsonObject {
                    put("metal_type", p.str("metalType")?.toIntOrNull() ?: 0)
                    p.str("pricingMode")?.toIntOrNull()?.let { put("pricing_mode", it) }
                })
            }
        }
    }

    fun addMessage(roomId: Long, user: User, content: String): JsonObject = buildJsonObject {
        put("id", messageIds.incrementAndGet()); put("user_id", user.userId); put("uid", user.userId)
        put("username", user.phone); put("nickname", user.nickname); put("headimg", user.avatar)
        put("member_level", user.level); put("member_level_color", ""); put("room_id", roomId.toString())
        put("content", content); put("created_at", System.currentTimeMillis() / 1000)
    }.also { roomMessages(roomId).add(it) }

    /** Sends one frame to every viewer of the room; a closed socket is dropped from the room. */
    suspend fun broadcast(roomId: Long, frame: JsonObject) {
        val text = JsonObject(frame + ("room_id" to JsonPrimitive(roomId)) + ("server_time" to JsonPrimitive(System.currentTimeMillis()))).toString()
        roomViewers(roomId).forEach { viewer ->
            runCatching { viewer.session.send(Frame.Text(text)) }.onFailure { roomViewers(roomId).remove(viewer) }
        }
    }

    suspend fun broadcastOnline(roomId: Long) =
        broadcast(roomId, buildJsonObject { put("type", "online_count"); put("count", roomViewers(roomId).size) })
}

private fun ApplicationCall.liveUser(): User? =
    state.liveTokens[request.headers["X-Token"]]?.let(state::user)

private fun ApplicationCall.appUser(): User? = state.userOf(request.headers[AUTH_HEADER])

/** A live call made with the live token (X-Token); 401 when it is missing or unknown. */
private fun Route.liveGet(path: String, handler: suspend ApplicationCall.(User) -> Unit) = get(path) {
    val user = call.liveUser() ?: return@get call.liveFail(401, "请先登录")
    call.handler(user)
}

private fun Route.livePost(path: String, handler: suspend ApplicationCall.(User) -> Unit) = post(path) {
    val user = call.liveUser() ?: return@post call.liveFail(401, "请先登录")
    call.handler(user)
}

fun Route.liveRoutes() {
    if (application.pluginOrNull(WebSockets) == null) application.install(WebSockets)
    anchorRoutes()
    roomRoutes()
    interactionRoutes()
    chatSocket()
    pullRoutes()
}

/** A living room's pull address on this machine. */
fun livePullUrl(roomId: Long) = "http://127.0.0.1:${StubServer.LIVE_PORT}/pull/live/$roomId.m3u8"

/**
 * The pull side: a living room's live playlist names the three latest two-second segments, each
 * ten MPEG-TS null packets; a room that is not living has no stream.
 */
private fun Route.pullRoutes() {
    get("/pull/live/{name}") {
        val name = call.parameters["name"].orEmpty()
        val roomId = name.substringBefore('.').substringBefore('-').toLongOrNull() ?: 0L
        if (live.room(roomId)?.str("status") != "1") return@get call.respondText("", status = HttpStatusCode.NotFound)
        if (name.endsWith(".ts")) {
            val packet = ByteArray(188) { -1 }.also { it[0] = 0x47; it[1] = 0x1F; it[3] = 0x10 }
            return@get call.respondBytes(ByteArray(188 * 10) { packet[it % 188] }, ContentType.parse("video/mp2t"))
        }
        val sequence = System.currentTimeMillis() / 2000
        call.respondText(
            "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$sequence\n" +
                (sequence until sequence + 3).joinToString("") { "#EXTINF:2.0,\n$roomId-$it.ts\n" },
            ContentType.parse("application/vnd.apple.mpegurl"),
        )
    }
}

private fun Route.anchorRoutes() {
    get("$LIVE/anchor/status") {
        val user = call.appUser() ?: return@get call.liveFail(401, "登录已过期")
        val application = live.applications[user.userId]
        call.liveOk(buildJsonObject {
            put("applied", if (application == null) 0 else 1)
            put("status", if (application == null) -1 else 0)
            put("status_text", if (application == null) "未申请" else "审核中")
        })
    }
    post("$LIVE/anchor/apply") {
        val user = call.appUser() ?: return@post call.liveFail(401, "登录已过期")
        val body = call.body()
        if (body.str("real_name").isNullOrBlank() || body.str("id_card").isNullOrBlank()) {
            return@post call.liveFail(400, "请填写完整的申请信息")
        }
        live.applications[user.userId] = body
        call.liveOk(buildJsonObject { put("status", 0) })
    }
    get("$LIVE/merchant/webview") {
        val user = call.appUser() ?: return@get call.liveFail(401, "登录已过期")
        call.liveOk(buildJsonObject {
            put("webview_url", "http://127.0.0.1:3001/merchant?uid=${user.userId}"); put("title", "商家中心")
        })
    }
    get("/api/v3/merchant/me") {
        val user = call.liveUser() ?: return@get call.liveFail(401, "请先登录")
        call.liveOk(buildJsonObject {
            put("uid", user.userId); put("nickname", user.nickname)
            put("can_live", live.rooms().any { it.str("anchor_member_id") == user.userId.toString() })
            put("merchant_approved", state.list("merchants").any { it.str("userId") == user.userId.toString() })
        })
    }
}

private fun Route.roomRoutes() {
    liveGet("$LIVE/rooms") {
        val p = request.queryParameters
        val rooms = live.rooms().filter { room ->
            (p["status"] == null || room.str("status") == p["status"]) &&
                (p["merchant_id"] == null || room.str("merchant_id") == p["merchant_id"]) &&
                (p["anchor_member_id"] == null || room.str("anchor_member_id") == p["anchor_member_id"]) &&
                (p["keyword"].isNullOrBlank() || room.str("title").orEmpty().contains(p["keyword"]!!))
        }.map { live.roomJson(it) }
        val pageNo = p["page"]?.toIntOrNull() ?: 1
        val size = p["page_size"]?.toIntOrNull() ?: 20
        val paged = page(rooms, pageNo, size)
        liveOk(buildJsonObject {
            put("list", paged["list"]!!); put("total", rooms.size); put("page", pageNo); put("page_size", size)
        })
    }
    liveGet("$LIVE/rooms/{id}") {
        val room = parameters["id"]?.toLongOrNull()?.let { live.room(it) } ?: return@liveGet liveFail(404, "直播间不存在")
        val id = room.str("id")!!.toLong()
        val goods = live.goods(room)
        liveOk(buildJsonObject {
            put("room", live.roomJson(room)); put("online_count", live.roomViewers(id).size)
            put("total_views", live.roomMessages(id).map { it.str("user_id") }.toSet().size)
            put("anchor_nickname", room.str("anchor_nickname").orEmpty()); put("anchor_avatar", room.str("anchor_avatar").orEmpty())
            goods.firstOrNull()?.let { put("explaining_goods", it) }
            put("replay_url", room.str("replay_url").orEmpty())
        })
    }
    liveGet("$LIVE/rooms/{id}/goods") {
        val room = parameters["id"]?.toLongOrNull()?.let { live.room(it) } ?: return@liveGet liveFail(404, "直播间不存在")
        liveOk(JsonArray(live.goods(room)))
    }
    liveGet("$LIVE/rooms/{id}/neighbors") {
        val id = parameters["id"]?.toLongOrNull() ?: 0L
        val rooms = live.rooms().map { live.roomJson(it) }
        val index = rooms.indexOfFirst { it.str("id")?.toLongOrNull() == id }
        if (index < 0) return@liveGet liveFail(404, "直播间不存在")
        val count = request.queryParameters["count"]?.toIntOrNull()?.coerceIn(1, 10) ?: 2
        liveOk(buildJsonObject {
            put("current", rooms[index])
            // Nearest last, as the app reads the previous rooms.
            put("previous", JsonArray(rooms.subList((index - count).coerceAtLeast(0), index)))
            put("next", JsonArray(rooms.subList(index + 1, (index + 1 + count).coerceAtMost(rooms.size))))
        })
    }
    liveGet("$LIVE/rooms/{id}/messages") {
        val id = parameters["id"]?.toLongOrNull() ?: 0L
        val sinceId = request.queryParameters["since_id"]?.toLongOrNull() ?: 0L
        val limit = request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 50
        liveOk(JsonArray(live.roomMessages(id).filter { (it.str("id")?.toLongOrNull() ?: 0L) > sinceId }.take(limit)))
    }
    liveGet("$LIVE/rooms/{id}/share") {
        val room = parameters["id"]?.toLongOrNull()?.let { live.room(it) } ?: return@liveGet liveFail(404, "直播间不存在")
        val id = room.str("id")!!.toLong()
        val code = live.shareCodes.entries.firstOrNull { it.value == id }?.key
            ?: "LV${id}${(1000..9999).random()}".also { live.shareCodes[it] = id }
        liveOk(buildJsonObject {
            put("title", room.str("title").orEmpty()); put("anchor_name", room.str("anchor_nickname").orEmpty())
            put("cover_img", room.str("cover_img").orEmpty())
            put("share_url", "http://127.0.0.1:3001/live?code=$code")
            put("share_text", "【${room.str("title").orEmpty()}】复制口令 $code 打开App进入直播间")
        })
    }
    post("$LIVE/share/resolve") {
        val code = call.body().str("code").orEmpty().trim()
        val roomId = live.shareCodes[code] ?: return@post call.liveFail(404, "分享口令无效")
        val room = live.room(roomId) ?: return@post call.liveFail(404, "直播间不存在")
        call.liveOk(buildJsonObject {
            put("code", code); put("room_id", roomId); put("title", room.str("title").orEmpty())
            put("anchor_name", room.str("anchor_nickname").orEmpty()); put("cover_img", room.str("cover_img").orEmpty())
            put("status", room.str("status")?.toIntOrNull() ?: 2); put("room", live.roomJson(room))
        })
    }
    liveGet("$LIVE/metal-prices") {
        fun quote(code: String) = state.list("metalPrices").firstOrNull { it.str("metalCode") == code }?.let { m ->
            val buy = money(m.str("baseBuyPrice") ?: "0")
            buildJsonObject {
                put("price", buy.text()); put("buy", buy.text()); put("sell", money(m.str("baseSellPrice") ?: "0").text())
                put("high", money(m.str("baseHighPrice") ?: "0").text()); put("low", money(m.str("baseLowPrice") ?: "0").text())
                put("change", "0.00")
            }
        } ?: JsonObject(emptyMap())
        liveOk(buildJsonObject {
            put("ts", System.currentTimeMillis() / 1000)
            put("gold", quote("gold")); put("silver", quote("silver")); put("platinum", quote("platinum"))
        })
    }
}

private fun Route.interactionRoutes() {
    post("$LIVE/send") {
        val user = call.liveUser() ?: return@post call.liveFail(401, "请先登录")
        val roomId = call.request.queryParameters["room_id"]?.toLongOrNull() ?: 0L
        if (live.room(roomId) == null) return@post call.liveFail(404, "直播间不存在")
        val content = call.receiveParameters()["content"].orEmpty().trim()
        if (content.isEmpty()) return@post call.liveFail(400, "消息不能为空")
        val message = live.addMessage(roomId, user, content)
        live.broadcast(roomId, JsonObject(message + ("type" to JsonPrimitive("chat"))))
        call.liveOk(message)
    }
    livePost("$LIVE/room/like") { user ->
        val roomId = request.queryParameters["room_id"]?.toLongOrNull() ?: 0L
        if (live.room(roomId) == null) return@livePost liveFail(404, "直播间不存在")
        val count = request.queryParameters["count"]?.toIntOrNull()?.coerceIn(1, 100) ?: 1
        val total = live.likes.getOrPut(roomId) { AtomicLong() }.addAndGet(count.toLong())
        live.broadcast(roomId, buildJsonObject {
            put("type", "room_like"); put("count", count)
            put("user", buildJsonObject { put("uid", user.userId); put("nickname", user.nickname) })
        })
        liveOk(buildJsonObject { put("likes", total) })
    }
    liveGet("$LIVE/room/online/members") {
        val roomId = request.queryParameters["room_id"]?.toLongOrNull() ?: 0L
        liveOk(JsonArray(live.roomViewers(roomId).map { it.user }.distinctBy { it.userId }.map { u ->
            buildJsonObject { put("uid", u.userId); put("nickname", u.nickname); put("headimg", u.avatar) }
        }))
    }
    livePost("$LIVE/orders/paid") { user ->
        val body = body()
        val roomId = body.str("room_id")?.toLongOrNull() ?: 0L
        val orderNo = body.str("order_no").orEmpty()
        if (live.room(roomId) == null || orderNo.isBlank()) return@livePost liveFail(400, "参数错误")
        // A repeated report of the same order is accepted once.
        if (live.paidOrders.none { it.str("order_no") == orderNo }) {
            live.paidOrders.add(body)
            live.broadcast(roomId, buildJsonObject {
                put("type", "order_paid"); put("nickname", user.nickname); put("goods_title", ""); put("amount", 0.0)
            })
        }
        liveOk(buildJsonObject { put("order_no", orderNo) })
    }
    livePost("$LIVE/switch/room") {
        val roomId = request.queryParameters["room_id"]?.toLongOrNull() ?: 0L
        if (live.room(roomId) == null) return@livePost liveFail(404, "直播间不存在")
        liveOk(buildJsonObject { put("room_id", roomId) })
    }
}

/** The chat socket: joins the viewer to the room and relays each chat frame to the whole room. */
private fun Route.chatSocket() {
    webSocket("$LIVE/chat") {
        val p = call.request.queryParameters
        val user = state.liveTokens[p["token"]]?.let(state::user) ?: return@webSocket
        val roomId = p["room_id"]?.toLongOrNull() ?: return@webSocket
        if (live.room(roomId) == null) return@webSocket
        val viewer = LiveState.Viewer(user, this)
        live.roomViewers(roomId).add(viewer)
        live.broadcast(roomId, buildJsonObject { put("type", "user_join"); put("nickname", user.nickname); put("headimg", user.avatar) })
        live.broadcastOnline(roomId)
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val msg = runCatching { json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                when (msg.str("type")) {
                    "chat" -> {
                        val content = msg.str("content").orEmpty().trim()
                        if (content.isEmpty()) {
                            send(Frame.Text(buildJsonObject { put("type", "error"); put("content", "消息不能为空") }.toString()))
                        } else {
                            val message = live.addMessage(roomId, user, content)
                            live.broadcast(roomId, JsonObject(message + ("type" to JsonPrimitive("chat"))))
                        }
                    }
                    "watch_heartbeat" -> send(Frame.Text(buildJsonObject {
                        put("type", "watch_heartbeat_ack"); put("room_session_id", live.room(roomId)?.str("current_session_id")?.toLongOrNull() ?: 0L)
                    }.toString()))
                }
            }
        } finally {
            live.roomViewers(roomId).remove(viewer)
            live.broadcast(roomId, buildJsonObject { put("type", "user_leave"); put("nickname", user.nickname) })
            live.broadcastOnline(roomId)
        }
    }
}

/** On the business API: a user's live activity, the rooms they anchor (anchor false when none). */
fun Route.userLiveRoutes() {
    get("user/live/{uid}/rooms") {
        val uid = call.parameters["uid"].orEmpty()
        val rooms = live.rooms().filter { it.str("anchor_member_id") == uid }.map { room ->
            buildJsonObject {
                put("id", room.str("id")?.toLongOrNull() ?: 0L); put("merchantId", room.str("merchant_id")?.toLongOrNull() ?: 0L)
                put("anchorMemberId", uid.toLongOrNull() ?: 0L); put("title", room.str("title").orEmpty())
                put("coverImg", room.str("cover_img").orEmpty()); put("status", room.str("status")?.toIntOrNull() ?: 2)
                put("roomType", room.str("room_type")?.toIntOrNull() ?: 1); put("replayUrl", room.str("replay_url").orEmpty())
            }
        }
        val p = call.request.queryParameters
        val paged = page(rooms, p["page"]?.toIntOrNull() ?: 1, p["limit"]?.toIntOrNull() ?: 20)
        call.ok(buildJsonObject { put("anchor", rooms.isNotEmpty()); put("list", paged["list"]!!); put("total", rooms.size) })
    }
}

/** The likes a room has counted since the server started (for tests). */
fun liveLikes(roomId: Long): Long = live.likes[roomId]?.get() ?: 0L
