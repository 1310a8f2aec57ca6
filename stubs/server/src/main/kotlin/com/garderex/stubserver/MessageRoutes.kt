/*
 * Stand-in for the IMS chat service and the business API's message calls, which can't be had here
 * (see StubServer.kt): the IMS routing, socket ticket and socket, customer-service conversations
 * (rounds, close, reopen, queue, timeline, events, recalls), private and group conversations with
 * their messages, uploads, read and delivered receipts, the social group calls, and on the business
 * API the consultation hours, the legacy customer-service archive and the message notices. The
 * IMS access token comes from /auth/user/exchange (Routes.kt). State lives in memory per server
 * start; seed-message.json holds the team agents, hours, legacy archive, notices and the customer-service
 * conversations the users already had (user 1's presale one holds the agent's 买金秒到 card).
 */
package com.garderex.stubserver

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private const val GROUP_PAGE = 20
private const val GROUP_MEMBER_LIMIT = 500
private const val GROUP_ADMIN_LIMIT = 5

class ImsMessage(
    val id: Long,
    val conversationId: Long,
    val seq: Long,
    val senderType: String,
    val senderId: Long,
    val clientMsgId: String,
    val type: String,
    val content: JsonObject,
    val createdAt: Instant,
    val roundId: Long?,
) {
    @Volatile var recalledAt: Instant? = null
}

class ImsEvent(val id: Long, val type: String, val createdAt: Instant)

class ImsMember(val recordId: Long, val userId: Long, @Volatile var role: String) {
    @Volatile var showOnProfile = true
}

class ImsApplication(val id: Long, val groupId: Long, val userId: Long, val reason: String, val createdAt: Instant) {
    @Volatile var status = 0
}

/** A conversation: customer service ("cs", one per user and team, in rounds), "private" or "group". */
class ImsConversation(val id: Long, val scene: String, val createdAt: Instant) {
    val messages = CopyOnWriteArrayList<ImsMessage>()
    val readSeq = ConcurrentHashMap<Long, Long>()
    val deliveredSeq = ConcurrentHashMap<Long, Long>()
    val hiddenFor: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    val members = CopyOnWriteArrayList<ImsMember>()
    // customer service
    var teamId = 0L
    var ownerUserId = 0L
    @Volatile var roundId = 1L
    @Volatile var status = "active"
    var agent: JsonObject? = null
    val events = CopyOnWriteArrayList<ImsEvent>()
    val evaluations = CopyOnWriteArrayList<JsonObject>()
    // group
    @Volatile var code = ""
    @Volatile var name = ""
    @Volatile var introduction = ""
    @Volatile var avatar = ""
    @Volatile var ownerId = 0L
    @Volatile var disbanded = false
    var creationRequestId = ""
    val applications = CopyOnWriteArrayList<ImsApplication>()

    fun member(userId: Long): ImsMember? = members.firstOrNull { it.userId == userId }
    fun lastSeq(): Long = messages.lastOrNull()?.seq ?: 0
}

class ImsFailure(val status: HttpStatusCode, val errorCode: String, override val message: String) : Exception(message)

private fun imsError(status: HttpStatusCode, code: String, message: String): Nothing = throw ImsFailure(status, code, message)

/** In-memory IMS state; a new one is made for each server start. */
class ImsState(private val state: State) {
    private val seed: JsonObject = loadSeed("seed-message.json")
    val conversations = ConcurrentHashMap<Long, ImsConversation>()
    val media = ConcurrentHashMap<String, Upload>()
    val tickets = ConcurrentHashMap<String, Long>()
    val sockets = ConcurrentHashMap<Long, MutableSet<DefaultWebSocketServerSession>>()
    val noticesRead: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    val notices: List<JsonObject> = seed["notices"]?.jsonArray?.map { it.jsonObject }.orEmpty()

    init {
        // The seed's conversations, read up to their last message; a card is sent at the start, valid for its validMinutes.
        seed["conversations"]?.jsonArray?.map { it.jsonObject }?.forEach { c ->
            val userId = c.str("userId")!!.toLong()
            val conversation = openSupport(userId, c.str("teamId")!!.toLong())
            c["messages"]!!.jsonArray.map { it.jsonObject }.forEach { m ->
                val sentAt = System.currentTimeMillis()
                val content = m["content"]!!.jsonObject + m.str("validMinutes")?.toLong()?.let { minutes ->
                    mapOf("sentAt" to JsonPrimitive("$sentAt"), "expiresAt" to JsonPrimitive("${sentAt + minutes * 60_000}"))
                }.orEmpty()
                post(conversation, m.str("senderType")!!, m.str("senderId")!!.toLong(), "", m.str("type")!!, JsonObject(content))
            }
            conversation.readSeq[userId] = conversation.lastSeq()
        }
    }

    fun seed(name: String): JsonElement? = seed[name]

    /** Routing teams: the shop's customer-service teams of seed.json. */
    fun teams(): List<JsonObject> = state.list("teams").map {
        buildJsonObject {
            put("id", it.str("id")?.toLong() ?: 0); put("code", it.str("imTeamCode").orEmpty())
            put("name", it.str("imTeamName").orEmpty()); put("enabled", true)
        }
    }

    fun agentFor(teamId: Long): JsonObject? =
        seed["agents"]?.jsonArray?.map { it.jsonObject }?.firstOrNull { it.str("teamId") == teamId.toString() }

    @Synchronized
    fun post(
        conversation: ImsConversation, senderType: String, senderId: Long, clientMsgId: String, type: String,
        content: JsonObject,
    ): ImsMessage {
        conversation.messages.firstOrNull { it.clientMsgId.isNotEmpty() && it.clientMsgId == clientMsgId && it.senderId == senderId }
            ?.let { return it }
        val message = ImsMessage(
            state.nextId(), conversation.id, conversation.lastSeq() + 1, senderType, senderId, clientMsgId, type, content,
            Instant.now(), conversation.roundId.takeIf { conversation.scene == "cs" },
        )
        conversation.messages += message
        if (senderType == "user") conversation.readSeq[senderId] = message.seq
        conversation.hiddenFor.clear()
        notify(conversation, "message.created", buildJsonObject { put("seq", message.seq.toString()); put("message_id", message.id.toString()) })
        return message
    }

    fun participants(conversation: ImsConversation): List<Long> = when (conversation.scene) {
        "cs" -> listOf(conversation.ownerUserId)
        else -> conversation.members.map { it.userId }
    }

    fun notify(conversation: ImsConversation, type: String, data: JsonObject, extra: Collection<Long> = emptyList(), except: Long = 0) {
        val frame = buildJsonObject {
            put("event_id", "evt-${state.nextId()}"); put("event_type", type)
            put("aggregate_id", conversation.id.toString()); put("occurred_at", Instant.now().toString()); put("data", data)
        }.toString()
        ((participants(conversation) + extra).toSet() - except).forEach { userId ->
            sockets[userId]?.forEach { it.outgoing.trySend(Frame.Text(frame)) }
        }
    }

    fun userName(userId: Long): String = state.user(userId)?.nickname?.ifBlank { null } ?: "用户 $userId"

    fun memberJson(member: ImsMember) = buildJsonObject {
        val user = state.user(member.userId)
        put("id", member.recordId.toString()); put("user_id", member.userId.toString())
        put("nickname", userName(member.userId)); put("avatar", user?.avatar.orEmpty()); put("role", member.role)
    }

    fun messageJson(message: ImsMessage) = buildJsonObject {
        put("id", message.id.toString()); put("conversation_id", message.conversationId.toString())
        put("seq", message.seq.toString()); put("sender_type", message.senderType)
        put("sender_id", message.senderId.toString()); put("client_msg_id", message.clientMsgId)
        put("message_type", message.type)
        put("content", if (message.recalledAt != null) buildJsonObject { put("text", "消息已撤回") } else message.content)
        put("created_at", message.createdAt.toString())
        put("recalled_at", message.recalledAt?.toString()?.let(::JsonPrimitive) ?: JsonNull)
        message.roundId?.let { put("round_id", it.toString()) }
    }

    fun preview(message: ImsMessage?): String = when {
        message == null -> ""
        message.recalledAt != null -> "[撤回]"
        else -> when (message.type) {
            "text" -> message.content.str("text").orEmpty()
            "image" -> "[图片]"; "video" -> "[视频]"; "audio" -> "[语音]"; "emoji" -> "[表情]"
            "order" -> "[订单]"
            else -> if (message.content.str("custom_type") == "invite") "[群邀请]" else "[消息]"
        }
    }

    fun unread(conversation: ImsConversation, userId: Long): Int {
        val read = conversation.readSeq[userId] ?: 0
        return conversation.messages.count { it.seq > read && !(it.senderType == "user" && it.senderId == userId) }
    }

    /** The peer's receipts as the viewer sees them: the highest seq any other participant read/received. */
    private fun peerSeq(map: Map<Long, Long>, viewer: Long): Long = map.filterKeys { it != viewer }.values.maxOrNull() ?: 0

    fun conversationJson(conversation: ImsConversation, viewer: Long): JsonObject = buildJsonObject {
        // The app's platform marker is no message to preview: its chat hides it.
        val last = conversation.messages.lastOrNull { conversation.scene != "cs" || it.content.str("text")?.startsWith("@@SB_CS_PLATFORM_V1@@") != true }
        put("conversation_id", conversation.id.toString())
        put("last_message_preview", preview(last))
        put("last_message_at", (last?.createdAt ?: conversation.createdAt).toString())
        put("unread", unread(conversation, viewer))
        put("peer_read_seq", peerSeq(conversation.readSeq, viewer))
        put("peer_delivered_seq", peerSeq(conversation.deliveredSeq, viewer))
        when (conversation.scene) {
            "cs" -> {
                put("id", conversation.id.toString()); put("scene", "cs"); put("team_id", conversation.teamId.toString())
                put("round_id", conversation.roundId.toString()); put("status", conversation.status)
                conversation.agent?.let { agent ->
                    put("agent_id", agent.str("id").orEmpty()); put("agent_name", agent.str("name").orEmpty())
                    put("agent_avatar", agent.str("avatar").orEmpty())
                }
                if (conversation.status == "active") {
                    put("peer_read_seq", conversation.lastSeq())
                }
            }
            "private" -> {
                val peer = conversation.members.firstOrNull { it.userId != viewer } ?: conversation.members.first()
                put("scene", "private"); put("peer_user_id", peer.userId.toString())
                put("name", userName(peer.userId)); put("avatar", state.user(peer.userId)?.avatar.orEmpty())
                put("members", JsonArray(conversation.members.map(::memberJson)))
            }
            else -> groupJson(conversation, viewer, true).forEach { (key, value) -> put(key, value) }
        }
    }

    fun groupJson(group: ImsConversation, viewer: Long, withMembers: Boolean) = buildJsonObject {
        val me = group.member(viewer)
        put("conversation_id", group.id.toString()); put("scene", "group"); put("code", group.code)
        put("name", group.name); put("introduction", group.introduction); put("avatar", group.avatar)
        put("is_in_group", me != null); put("is_owner", me?.role == "owner"); put("is_admin", me?.role == "admin")
        put("owner_user_id", group.ownerId.toString()); put("member_count", group.members.size)
        put("show_on_profile", me?.showOnProfile ?: false); put("is_full", group.members.size >= GROUP_MEMBER_LIMIT)
        group.applications.lastOrNull { it.userId == viewer }?.let { put("application_status", it.status) }
        if (withMembers) put("members", JsonArray(group.members.map(::memberJson)))
    }

    fun group(codeOrId: String): ImsConversation = conversations.values.firstOrNull {
        it.scene == "group" && !it.disbanded && (it.code == codeOrId || it.id.toString() == codeOrId)
    } ?: imsError(HttpStatusCode.NotFound, "IMS_NOT_FOUND", "群聊不存在或已解散")

    fun conversationOf(userId: Long, id: String?): ImsConversation {
        val conversation = id?.toLongOrNull()?.let { conversations[it] }
            ?: imsError(HttpStatusCode.NotFound, "IMS_NOT_FOUND", "会话不存在")
        val allowed = when (conversation.scene) {
            "cs" -> conversation.ownerUserId == userId
            else -> conversation.member(userId) != null && !conversation.disbanded
        }
        if (!allowed) imsError(HttpStatusCode.Forbidden, "IMS_FORBIDDEN", "无权访问该会话")
        return conversation
    }

    /** The user's conversation with a team; a closed one starts its next round, accepted by the team's agent. */
    @Synchronized
    fun openSupport(userId: Long, teamId: Long): ImsConversation {
        if (teams().none { it.str("id") == teamId.toString() }) imsError(HttpStatusCode.NotFound, "IMS_NOT_FOUND", "客服团队不存在")
        val existing = conversations.values.firstOrNull { it.scene == "cs" && it.ownerUserId == userId && it.teamId == teamId }
        val conversation = existing ?: ImsConversation(state.nextId(), "cs", Instant.now()).also {
            it.teamId = teamId; it.ownerUserId = userId; it.roundId = 0; it.status = "closed"
            conversations[it.id] = it
        }
        if (conversation.status == "closed") startRound(conversation)
        return conversation
    }

    fun startRound(conversation: ImsConversation) {
        conversation.roundId += 1
        conversation.agent = agentFor(conversation.teamId)
        // With an agent on duty the round is accepted at once; otherwise it waits in the queue.
        conversation.status = if (conversation.agent != null) "active" else "waiting"
        if (conversation.agent != null) conversation.events += ImsEvent(state.nextId(), "accepted", Instant.now())
        notify(conversation, "conversation.updated", buildJsonObject { put("status", conversation.status) })
    }

    fun privateConversation(userId: Long, peerId: Long): ImsConversation = synchronized(this) {
        conversations.values.firstOrNull { c ->
            c.scene == "private" && c.members.map { it.userId }.toSet() == setOf(userId, peerId)
        } ?: ImsConversation(state.nextId(), "private", Instant.now()).also { c ->
            c.members += ImsMember(state.nextId(), userId, "member")
            c.members += ImsMember(state.nextId(), peerId, "member")
            conversations[c.id] = c
        }
    }

    fun addMember(group: ImsConversation, userId: Long) {
        if (group.member(userId) != null) return
        if (group.members.size >= GROUP_MEMBER_LIMIT) imsError(HttpStatusCode.Conflict, "IMS_GROUP_FULL", "群成员已满")
        group.members += ImsMember(state.nextId(), userId, "member")
        notify(group, "group.member.added", buildJsonObject { put("user_id", userId.toString()) })
    }

    fun removeMembers(group: ImsConversation, userIds: List<Long>, disbanded: Boolean) {
        val data = buildJsonObject {
            put("departed_user_ids", buildJsonArray { userIds.forEach { add(JsonPrimitive(it.toString())) } })
            put("disbanded", disbanded)
        }
        notify(group, if (disbanded) "group.disbanded" else "group.member.removed", data)
        group.members.removeIf { it.userId in userIds }
    }
}

private var imsHolder: Pair<State, ImsState>? = null

val ims: ImsState
    @Synchronized get() = imsHolder?.takeIf { it.first === StubServer.state }?.second
        ?: ImsState(StubServer.state).also { imsHolder = StubServer.state to it }

private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.content.toLongOrNull() }

private fun items(list: List<JsonElement>) = buildJsonObject { put("items", JsonArray(list)) }

/** Runs an IMS call for the holder of a Bearer IMS access token; failures answer with the IMS error envelope. */
private suspend fun ApplicationCall.imsCall(block: suspend ApplicationCall.(Long) -> JsonObject) {
    val userId = request.headers["Authorization"]?.removePrefix("Bearer ")?.let { StubServer.state.imsTokens[it] }
        ?: return imsFail(HttpStatusCode.Unauthorized, "IMS_UNAUTHORIZED", "客服登录已过期")
    try {
        imsOk(block(userId))
    } catch (failure: ImsFailure) {
        imsFail(failure.status, failure.errorCode, failure.message)
    }
}

private fun Route.imsGet(path: String, block: suspend ApplicationCall.(Long) -> JsonObject) = get(path) { call.imsCall(block) }
private fun Route.imsPost(path: String, block: suspend ApplicationCall.(Long) -> JsonObject) = post(path) { call.imsCall(block) }
private fun Route.imsPut(path: String, block: suspend ApplicationCall.(Long) -> JsonObject) = put(path) { call.imsCall(block) }

/** The IMS service at the root of the business port and the message calls of the business API. */
fun Route.messageRoutes() {
    imsAuthRoutes()
    supportRoutes()
    conversationRoutes()
    socialRoutes()
    route("/api/front") { noticeRoutes() }
}

private fun Route.imsAuthRoutes() {
    post("/auth/user/routing") {
        val user = StubServer.state.userOf(call.request.headers["Authorization"])
            ?: return@post call.imsFail(HttpStatusCode.Unauthorized, "unauthorized", "登录已过期")
        call.imsOk(buildJsonObject { put("subject_id", user.userId.toString()); put("teams", JsonArray(ims.teams())) })
    }
    imsPost("/ws/ticket") { userId ->
        val ticket = UUID.randomUUID().toString()
        ims.tickets[ticket] = userId
        buildJsonObject { put("ticket", ticket) }
    }
    // The socket sits at the service root: a one-time ticket, then {"type":"watch"} is answered with
    // {"type":"watching"} and the user's conversation events follow.
    webSocket("/") {
        val userId = call.request.queryParameters["ticket"]?.let { ims.tickets.remove(it) }
            ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "invalid ticket"))
        val sessions = ims.sockets.getOrPut(userId) { ConcurrentHashMap.newKeySet() }
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val message = runCatching { json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                if (message.str("type") == "watch") {
                    send(Frame.Text(buildJsonObject { put("type", "watching") }.toString()))
                    sessions += this
                }
            }
        } finally {
            sessions -= this
        }
    }
    get("/ims/media/{key}") {
        val upload = ims.media[call.parameters["key"]] ?: return@get call.imsFail(HttpStatusCode.NotFound, "IMS_NOT_FOUND", "文件不存在")
        call.respondBytes(upload.bytes, upload.contentType)
    }
}

private fun Route.supportRoutes() {
    imsGet("/conversations") { userId ->
        val limit = request.queryParameters["limit"]?.toIntOrNull() ?: 100
        items(ims.conversations.values.filter { it.scene == "cs" && it.ownerUserId == userId }
            .sortedByDescending { it.messages.lastOrNull()?.createdAt ?: it.createdAt }.take(limit)
            .map { ims.conversationJson(it, userId) })
    }
    imsPost("/conversations") { userId ->
        val teamId = body().long("team_id") ?: imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "缺少客服团队")
        buildJsonObject { put("conversation", ims.conversationJson(ims.openSupport(userId, teamId), userId)) }
    }
    imsGet("/conversations/{id}") { userId -> ims.conversationJson(ims.conversationOf(userId, parameters["id"]), userId) }
    imsPost("/conversations/{id}/close") { userId ->
        val conversation = ims.conversationOf(userId, parameters["id"])
        val round = body().str("round_id")
        synchronized(conversation) {
            if (round != conversation.roundId.toString()) imsError(HttpStatusCode.Conflict, "IMS_STATE_CONFLICT", "接待轮次已变化")
            if (conversation.status != "closed") {
                conversation.status = "closed"
                conversation.events += ImsEvent(StubServer.state.nextId(), "closed", Instant.now())
            }
        }
        ims.notify(conversation, "conversation.closed", buildJsonObject { put("round_id", conversation.roundId.toString()) })
        buildJsonObject { put("conversation", ims.conversationJson(conversation, userId)) }
    }
    imsPost("/conversations/{id}/reopen") { userId ->
        val conversation = ims.conversationOf(userId, parameters["id"])
        synchronized(conversation) { if (conversation.status == "closed") ims.startRound(conversation) }
        buildJsonObject { put("conversation", ims.conversationJson(conversation, userId)) }
    }
    imsGet("/conversations/{id}/queue") { userId ->
        val conversation = ims.conversationOf(userId, parameters["id"])
        val waiting = ims.conversations.values.filter { it.scene == "cs" && it.teamId == conversation.teamId && it.status == "waiting" }
            .sortedBy { it.events.lastOrNull()?.createdAt ?: it.createdAt }
        val position = waiting.indexOf(conversation) + 1
        buildJsonObject {
            put("position", position)
            put("waiting_seconds", if (position == 0) 0 else Instant.now().epochSecond - conversation.createdAt.epochSecond)
        }
    }
    imsPost("/conversations/{id}/evaluation") { userId ->
        val conversation = ims.conversationOf(userId, parameters["id"])
        val body = body()
        val score = body.long("score") ?: 0
        if (score !in 1..5) imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "评分无效")
        conversation.evaluations += body
        buildJsonObject { put("ok", true) }
    }
    imsGet("/conversations/{id}/timeline") { userId ->
        val conversation = ims.conversationOf(userId, parameters["id"])
        val query = request.queryParameters
        val limit = (query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val beforeId = query["before_id"]?.toLongOrNull()
        val beforeTime = query["before_timestamp"]?.toLongOrNull()
        items(conversation.messages.filter { m ->
            (beforeId == null || m.id < beforeId) && (beforeTime == null || m.createdAt.toEpochMilli() < beforeTime)
        }.takeLast(limit).map(ims::messageJson))
    }
    imsGet("/conversations/{id}/events") { userId ->
        val conversation = ims.conversationOf(userId, parameters["id"])
        val beforeTime = request.queryParameters["before_timestamp"]?.toLongOrNull()
        items(conversation.events.filter { beforeTime == null || it.createdAt.toEpochMilli() < beforeTime }.takeLast(50).map {
            buildJsonObject { put("id", it.id.toString()); put("event_type", it.type); put("created_at", it.createdAt.toString()) }
        })
    }
    imsGet("/conversations/{id}/recalls") { userId ->
        val conversation = ims.conversationOf(userId, parameters["id"])
        val beforeId = request.queryParameters["before_id"]?.toLongOrNull()?.takeIf { it > 0 }
        items(conversation.messages.filter { it.recalledAt != null && (beforeId == null || it.id < beforeId) }
            .sortedByDescending { it.id }.take(100).map(ims::messageJson))
    }
}

private fun Route.conversationRoutes() {
    imsGet("/conversations/{id}/messages") { userId ->
        val conversation = ims.conversationOf(userId, parameters["id"])
        val query = request.queryParameters
        val limit = (query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val afterSeq = query["after_seq"]?.toLongOrNull()
        val beforeSeq = query["before_seq"]?.toLongOrNull()
        val beforeTime = query["before_timestamp"]?.toLongOrNull()
        val list = conversation.messages.filter { m ->
            (afterSeq == null || m.seq > afterSeq) && (beforeSeq == null || m.seq < beforeSeq) &&
                (beforeTime == null || m.createdAt.toEpochMilli() < beforeTime)
        }
        items((if (afterSeq != null) list.take(limit) else list.takeLast(limit)).map(ims::messageJson))
    }
    imsPost("/conversations/{id}/messages") { userId ->
        val conversation = ims.conversationOf(userId, parameters["id"])
        val body = body()
        val text = body.str("text").orEmpty()
        if (text.isBlank()) imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "消息不能为空")
        if (text.length > 3000) imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "消息过长")
        send(conversation, userId, body, "text", buildJsonObject { put("text", text) })
    }
    imsPost("/conversations/{id}/rich-messages") { userId ->
        val conversation = ims.conversationOf(userId, parameters["id"])
        val body = body()
        val type = body.str("message_type").orEmpty()
        val content = when (type) {
            "image", "video", "audio", "emoji" -> {
                val key = body.str("media_key").orEmpty()
                if (ims.media[key] == null) imsError(HttpStatusCode.BadRequest, "IMS_MEDIA_REFERENCE_EXPIRED", "媒体已过期，请重新上传")
                buildJsonObject { put("url", "/ims/media/$key"); put("duration", body.long("duration") ?: 0) }
            }
            "order" -> buildJsonObject {
                val orderId = body.str("order_id") ?: body.str("record_id")
                if (orderId.isNullOrBlank()) imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "订单记录无效")
                put("order_id", orderId); body.str("order_type")?.let { put("orderType", it) }
                body.str("record_id")?.let { put("recordId", it) }
            }
            "custom" -> {
                if (body.str("custom_type") != "invite") imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "暂不支持该消息类型")
                val group = ims.group(body.str("group_code").orEmpty())
                if (group.member(userId) == null) imsError(HttpStatusCode.Forbidden, "IMS_FORBIDDEN", "不在该群聊中")
                buildJsonObject {
                    put("custom_type", "invite"); put("group_code", group.code); put("groupId", group.code)
                    put("groupName", group.name); put("groupAvatar", group.avatar); put("inviterId", userId.toString())
                    conversation.members.firstOrNull { it.userId != userId && conversation.scene == "private" }
                        ?.let { put("inviteeId", it.userId.toString()) }
                }
            }
            else -> imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "暂不支持该消息类型")
        }
        send(conversation, userId, body, type, content)
    }
    imsGet("/conversations/{id}/message-status") { userId ->
        val conversation = ims.conversationOf(userId, parameters["id"])
        val clientMsgId = request.queryParameters["client_msg_id"].orEmpty()
        val message = conversation.messages.firstOrNull { it.clientMsgId == clientMsgId && it.senderId == userId && it.senderType == "user" }
        buildJsonObject { put("found", message != null); message?.let { put("message", ims.messageJson(it)) } }
    }
    imsPost("/conversations/{id}/uploads") { userId ->
        ims.conversationOf(userId, parameters["id"])
        val type = request.contentType()
        val bytes = receiveChannel().toByteArray()
        if (bytes.isEmpty()) imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "文件为空")
        if (bytes.size > 25 * 1024 * 1024) imsError(HttpStatusCode.PayloadTooLarge, "IMS_MEDIA_TOO_LARGE", "文件过大")
        val key = "m${StubServer.state.nextId()}"
        ims.media[key] = Upload(bytes, type)
        buildJsonObject { put("key", key) }
    }
    imsPut("/conversations/{id}/read") { userId -> receipt(userId, "read") }
    imsPut("/conversations/{id}/delivered") { userId -> receipt(userId, "delivered") }
}

private suspend fun ApplicationCall.receipt(userId: Long, kind: String): JsonObject {
    val conversation = ims.conversationOf(userId, parameters["id"])
    val seq = body().long("seq")?.coerceAtMost(conversation.lastSeq()) ?: 0
    val map = if (kind == "read") conversation.readSeq else conversation.deliveredSeq
    val raised = seq > (map[userId] ?: 0)
    map.merge(userId, seq, ::maxOf)
    if (kind == "read") conversation.deliveredSeq.merge(userId, seq, ::maxOf)
    // News for the other participants only, and only when it raised the stored sequence.
    if (raised) ims.notify(conversation, "conversation.$kind", buildJsonObject { put("user_id", userId.toString()); put("seq", seq.toString()) }, except = userId)
    return buildJsonObject { put("seq", map[userId] ?: 0) }
}

/** Stores a message from the user; a customer-service message must name the current, open round. */
private fun send(conversation: ImsConversation, userId: Long, body: JsonObject, type: String, content: JsonObject): JsonObject {
    val clientMsgId = body.str("client_msg_id").orEmpty()
    if (clientMsgId.isBlank()) imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "缺少 client_msg_id")
    conversation.messages.firstOrNull { it.clientMsgId == clientMsgId && it.senderId == userId && it.senderType == "user" }?.let {
        return buildJsonObject { put("message", ims.messageJson(it)); put("idempotent", true) }
    }
    if (conversation.scene == "cs") {
        if (conversation.status == "closed") imsError(HttpStatusCode.Conflict, "IMS_STATE_CONFLICT", "本次接待已结束")
        if (body.str("round_id") != conversation.roundId.toString()) imsError(HttpStatusCode.Conflict, "IMS_STATE_CONFLICT", "接待轮次已变化")
    }
    val message = ims.post(conversation, "user", userId, clientMsgId, type, content)
    return buildJsonObject { put("message", ims.messageJson(message)) }
}

private fun Route.socialRoutes() {
    imsGet("/social/conversations") { userId ->
        val beforeId = request.queryParameters["before_id"]?.toLongOrNull()
        items(ims.conversations.values.filter { c ->
            c.scene != "cs" && !c.disbanded && c.member(userId) != null && userId !in c.hiddenFor &&
                (c.scene == "group" || c.messages.isNotEmpty()) && (beforeId == null || c.id < beforeId)
        }.sortedByDescending { it.id }.take(100).map { ims.conversationJson(it, userId) })
    }
    imsPost("/social/private") { userId ->
        val peerId = body().long("peer_user_id") ?: imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "用户 ID 无效")
        if (peerId == userId) imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "不能和自己私聊")
        StubServer.state.user(peerId)?.takeIf { it.status } ?: imsError(HttpStatusCode.NotFound, "IMS_NOT_FOUND", "用户不存在")
        val conversation = ims.privateConversation(userId, peerId)
        conversation.hiddenFor -= userId
        ims.conversationJson(conversation, userId)
    }
    imsPost("/social/conversations/{id}/hide") { userId ->
        ims.conversationOf(userId, parameters["id"]).hiddenFor += userId
        buildJsonObject { put("hidden", true) }
    }
    imsGet("/social/groups") { userId ->
        val query = request.queryParameters
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val owner = query["public_user_id"]?.toLongOrNull()
        val groups = ims.conversations.values.filter { g ->
            g.scene == "group" && !g.disbanded &&
                if (owner != null) g.ownerId == owner && g.member(owner)?.showOnProfile == true else g.member(userId) != null
        }.sortedBy { it.id }
        items(groups.drop((page - 1) * GROUP_PAGE).take(GROUP_PAGE).map { ims.groupJson(it, userId, true) })
    }
    imsPost("/social/groups") { userId ->
        val body = body()
        val name = body.str("name").orEmpty().trim()
        if (name.isEmpty() || name.length > 30) imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "群名称需为 1-30 个字")
        val requestId = body.str("client_request_id").orEmpty()
        synchronized(ims) {
            ims.conversations.values.firstOrNull { it.scene == "group" && requestId.isNotEmpty() && it.creationRequestId == requestId && it.ownerId == userId }
                ?.let { imsError(HttpStatusCode.Conflict, "IMS_CLIENT_MESSAGE_CONFLICT", "请求已处理") }
            val group = ImsConversation(StubServer.state.nextId(), "group", Instant.now()).apply {
                code = "G$id"; this.name = name; introduction = body.str("introduction").orEmpty()
                avatar = body.str("avatar").orEmpty(); ownerId = userId; creationRequestId = requestId
                members += ImsMember(StubServer.state.nextId(), userId, "owner")
            }
            ims.conversations[group.id] = group
            ims.groupJson(group, userId, true)
        }
    }
    imsGet("/social/group-creations/{requestId}") { userId ->
        val group = ims.conversations.values.firstOrNull { it.scene == "group" && it.creationRequestId == parameters["requestId"] && it.ownerId == userId }
            ?: imsError(HttpStatusCode.NotFound, "IMS_NOT_FOUND", "建群记录不存在")
        buildJsonObject { put("code", group.code); put("legacy_intent", true); put("enabled", !group.disbanded) }
    }
    imsGet("/social/groups/{code}") { userId ->
        val group = ims.group(parameters["code"].orEmpty())
        val preview = request.queryParameters["preview"] == "true"
        ims.groupJson(group, userId, preview || group.member(userId) != null)
    }
    imsPost("/social/groups/{code}/apply") { userId ->
        val group = ims.group(parameters["code"].orEmpty())
        if (group.member(userId) != null) imsError(HttpStatusCode.Conflict, "IMS_STATE_CONFLICT", "你已在群聊中")
        if (group.members.size >= GROUP_MEMBER_LIMIT) imsError(HttpStatusCode.Conflict, "IMS_GROUP_FULL", "群成员已满")
        if (group.applications.any { it.userId == userId && it.status == 0 }) imsError(HttpStatusCode.Conflict, "IMS_STATE_CONFLICT", "申请审核中，请耐心等待")
        val reason = body().str("reason").orEmpty()
        group.applications += ImsApplication(StubServer.state.nextId(), group.id, userId, reason, Instant.now())
        ims.groupJson(group, userId, false)
    }
    imsPost("/social/groups/{code}/accept-invite") { userId ->
        val group = ims.group(parameters["code"].orEmpty())
        ims.addMember(group, userId)
        ims.groupJson(group, userId, true)
    }
    imsGet("/social/groups/{id}/applications") { userId ->
        val group = ims.group(parameters["id"].orEmpty())
        requireManager(group, userId)
        val processed = request.queryParameters["processed"] == "true"
        val page = request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        items(group.applications.filter { (it.status != 0) == processed }.sortedByDescending { it.id }
            .drop((page - 1) * GROUP_PAGE).take(GROUP_PAGE).map {
                val user = StubServer.state.user(it.userId)
                buildJsonObject {
                    put("id", it.id.toString()); put("applicant_user_id", it.userId.toString())
                    put("nickname", user?.nickname.orEmpty()); put("avatar", user?.avatar.orEmpty())
                    put("reason", it.reason); put("created_at", it.createdAt.toString()); put("status", it.status)
                }
            })
    }
    imsPost("/social/group-applications/{id}/review") { userId ->
        val id = parameters["id"]?.toLongOrNull()
        val application = ims.conversations.values.flatMap { it.applications }.firstOrNull { it.id == id }
            ?: imsError(HttpStatusCode.NotFound, "IMS_NOT_FOUND", "申请不存在")
        val group = ims.conversations[application.groupId] ?: imsError(HttpStatusCode.NotFound, "IMS_NOT_FOUND", "群聊不存在")
        requireManager(group, userId)
        val approve = (body()["approve"] as? JsonPrimitive)?.content == "true"
        synchronized(application) {
            if (application.status != 0) imsError(HttpStatusCode.Conflict, "IMS_STATE_CONFLICT", "申请已处理")
            if (approve) ims.addMember(group, application.userId)
            application.status = if (approve) 1 else 2
        }
        buildJsonObject { put("status", application.status) }
    }
    imsPost("/social/group-admins/{id}/remove") { userId ->
        val id = parameters["id"]?.toLongOrNull()
        val group = ims.conversations.values.firstOrNull { g -> g.scene == "group" && g.members.any { it.recordId == id } }
            ?: imsError(HttpStatusCode.NotFound, "IMS_NOT_FOUND", "管理员不存在")
        if (group.member(userId)?.role != "owner") imsError(HttpStatusCode.Forbidden, "IMS_FORBIDDEN", "只有群主可以移除管理员")
        group.members.first { it.recordId == id }.takeIf { it.role == "admin" }?.role = "member"
        buildJsonObject { put("removed", true) }
    }
    imsPost("/social/groups/{id}/{action}") { userId -> groupAction(userId, parameters["id"].orEmpty(), parameters["action"].orEmpty()) }
}

private fun requireManager(group: ImsConversation, userId: Long) {
    if (group.member(userId)?.role !in setOf("owner", "admin")) imsError(HttpStatusCode.Forbidden, "IMS_FORBIDDEN", "只有群主或管理员可以操作")
}

private suspend fun ApplicationCall.groupAction(userId: Long, id: String, action: String): JsonObject {
    val group = ims.group(id)
    val me = group.member(userId) ?: imsError(HttpStatusCode.Forbidden, "IMS_FORBIDDEN", "你不在该群聊中")
    val body = body()
    val userIds = (body["user_ids"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.content.toLongOrNull() }.orEmpty()
    when (action) {
        "update" -> {
            requireManager(group, userId)
            val name = body.str("name").orEmpty().trim()
            if (name.isEmpty() || name.length > 30) imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "群名称需为 1-30 个字")
            group.name = name; group.introduction = body.str("introduction").orEmpty(); group.avatar = body.str("avatar").orEmpty()
            ims.notify(group, "group.updated", buildJsonObject { put("name", name) })
        }
        "visibility" -> me.showOnProfile = (body["visible"] as? JsonPrimitive)?.content == "true"
        "quit" -> {
            if (me.role == "owner") imsError(HttpStatusCode.Conflict, "IMS_STATE_CONFLICT", "群主不能退出群聊，请解散群聊")
            ims.removeMembers(group, listOf(userId), disbanded = false)
        }
        "disband" -> {
            if (me.role != "owner") imsError(HttpStatusCode.Forbidden, "IMS_FORBIDDEN", "只有群主可以解散群聊")
            ims.removeMembers(group, group.members.map { it.userId }, disbanded = true)
            group.disbanded = true
        }
        "kick" -> {
            requireManager(group, userId)
            if (userIds.isEmpty()) imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "请选择要移除的群成员")
            val targets = userIds.mapNotNull(group::member)
            if (targets.any { it.role == "owner" || (it.role == "admin" && me.role != "owner") }) {
                imsError(HttpStatusCode.Forbidden, "IMS_FORBIDDEN", "不能移除群主或管理员")
            }
            ims.removeMembers(group, targets.map { it.userId }, disbanded = false)
        }
        "add-admin" -> {
            if (me.role != "owner") imsError(HttpStatusCode.Forbidden, "IMS_FORBIDDEN", "只有群主可以设置管理员")
            val targets = userIds.mapNotNull(group::member).filter { it.role == "member" }
            if (group.members.count { it.role == "admin" } + targets.size > GROUP_ADMIN_LIMIT) {
                imsError(HttpStatusCode.BadRequest, "IMS_BAD_REQUEST", "最多可设置${GROUP_ADMIN_LIMIT}名管理员")
            }
            targets.forEach { it.role = "admin" }
        }
        else -> imsError(HttpStatusCode.NotFound, "IMS_NOT_FOUND", "不支持的操作")
    }
    return ims.groupJson(group, userId, true)
}

// ── Business API: consultation hours, legacy archive, message notices ─────────

private suspend fun ApplicationCall.appUser(): User? =
    StubServer.state.userOf(request.headers[AUTH_HEADER]) ?: run { fail("登录已过期，请重新登录", 401); null }

private fun Route.noticeRoutes() {
    get("im/cs/hours") {
        call.appUser() ?: return@get
        val hours = ims.seed("hours")?.jsonObject ?: JsonObject(emptyMap())
        call.ok(JsonObject(hours + ("serverTime" to JsonPrimitive(System.currentTimeMillis()))))
    }
    // The archive of the shop's former customer-service system, newest first in pages of up to 20.
    get("im/cs/messages") {
        val user = call.appUser() ?: return@get
        val query = call.request.queryParameters
        val team = query["teamCode"].orEmpty()
        val limit = (query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
        val beforeTime = query["beforeTimestamp"]?.toLongOrNull()
        val beforeId = query["beforeId"]?.toLongOrNull()
        val archive = ims.seed("legacyArchive")?.jsonArray?.map { it.jsonObject }.orEmpty()
            .filter { it.str("userId") == user.userId.toString() && it.str("teamCode") == team }
            .sortedWith(compareByDescending<JsonObject> { it.str("timestamp")!!.toLong() }.thenByDescending { it.str("historyId")!!.toLong() })
        val after = archive.filter { m ->
            val time = m.str("timestamp")!!.toLong(); val id = m.str("historyId")!!.toLong()
            beforeTime == null || time < beforeTime || (time == beforeTime && id < (beforeId ?: Long.MAX_VALUE))
        }
        val page = after.take(limit)
        call.ok(buildJsonObject {
            put("messages", JsonArray(page.map { JsonObject(it - "userId" - "teamCode") }))
            put("hasMore", after.size > page.size)
            page.lastOrNull()?.let { put("nextTimestamp", it.str("timestamp")!!.toLong()); put("nextId", it.str("historyId")!!.toLong()) }
        })
    }
    get("user/message/list") {
        val user = call.appUser() ?: return@get
        val query = call.request.queryParameters
        val type = query["type"]?.toIntOrNull()
        val list = ims.notices.filter { it.str("userId") == user.userId.toString() && (type == null || it.str("type") == type.toString()) }
            .sortedByDescending { it.str("id")!!.toLong() }
        list.forEach { ims.noticesRead += it.str("id")!!.toLong() }
        call.ok(noticePage(list, query))
    }
    get("user/message/audit/list") {
        val user = call.appUser() ?: return@get
        val list = ims.notices.filter { it.str("userId") == user.userId.toString() && it.str("type") == AUDIT_TYPE.toString() }
            .sortedByDescending { it.str("id")!!.toLong() }
        list.forEach { ims.noticesRead += it.str("id")!!.toLong() }
        call.ok(noticePage(list, call.request.queryParameters))
    }
    get("user/message/unread") {
        val user = call.appUser() ?: return@get
        val counts = ims.notices.filter { it.str("userId") == user.userId.toString() && it.str("id")!!.toLong() !in ims.noticesRead }
            .groupingBy { it.str("type")!! }.eachCount()
        call.ok(buildJsonObject { counts.forEach { (type, count) -> put(type, count) } })
    }
}

private const val AUDIT_TYPE = 4

private fun noticePage(list: List<JsonObject>, query: io.ktor.http.Parameters): JsonObject {
    val page = query["page"]?.toIntOrNull() ?: 1
    val limit = query["limit"]?.toIntOrNull() ?: 20
    return page(list.map { n ->
        buildJsonObject {
            put("id", n.str("id")!!.toLong()); put("nickName", n.str("nickName").orEmpty())
            put("createTime", n.str("createTime").orEmpty()); put("content", n["content"]?.toString().orEmpty())
        }
    }, page, limit)
}
