/*
 * ImsImClient forwards every ImClient member it does not override to UnavailableImClient, and
 * supplies its own connection state and event streams from private mutable flows. An ImsOutbox
 * built from the api and store reports each changed queued request through a callback, which turns
 * it into a MessagesChanged event. Conversations, history cursors, known messages, observed
 * sequence values and typing times are kept in string-keyed maps held by state flows.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImConnectionState
import com.garderex.userapp.core.im.ImConversation
import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.im.ImMediaFile
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.im.UnavailableImClient
import com.garderex.userapp.core.im.buildImPeerId
import com.garderex.userapp.core.im.normalizeImUserId
import com.garderex.userapp.core.util.currentTimeMillis
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * IMS chat client. Manages connection state, events, the outbox and cached conversations.
 */
class ImsImClient(
    private val api: ImsApi,
    outboxStore: ImsOutboxStore,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ImClient by UnavailableImClient() {
    private var scope: CoroutineScope? = null
    private var socket: WebSocketSession? = null
    private var user: ImUser? = null
    private val mutableConnection = MutableStateFlow(ImConnectionState.DISCONNECTED)
    /**
     * With no replay and 128 extra buffer slots, an event emitted while nothing collects is
     * dropped. An emit suspends only once a collector falls 128 events behind.
     */
    internal val mutableEvents = MutableSharedFlow<ImEvent>(replay = 0, extraBufferCapacity = 128)
    override val connectionState: StateFlow<ImConnectionState> = mutableConnection.asStateFlow()
    override val events: SharedFlow<ImEvent> = mutableEvents.asSharedFlow()
    private val mutex = Mutex()

    // Report changes of queued requests that belong to the signed-in user's namespace.
    private val outbox = ImsOutbox(api, outboxStore) { request ->
        val currentUser = user
        // Platform probes never produce events. A request queued under a namespace other than the
        // api's current one is ignored, and so is any request while no user is set. Each event
        // always carries the CUSTOMER_SERVICE scene and only the one request id.
        if (!request.isPlatformProbe() && currentUser != null &&
            api.storageNamespace() == request.namespace
        ) mutableEvents.emit(
            ImEvent.MessagesChanged(
                request.targetId,
                ImScene.CUSTOMER_SERVICE,
                currentUser.id,
                setOf(request.requestId)
            )
        )
    }
    /** Recovery state of the outbox. */
    val recoveryState = outbox.state
    internal var revision = 0L
    private var routingLoaded = false
    private var teams = emptyMap<String, JsonObject>()
    private val cache = MutableStateFlow(ConversationCache())
    private val historyCursors = MutableStateFlow<Map<String, Pair<String?, String?>>>(emptyMap())
    private val recalls = ImsRecallState()
    private val knownMessages = MutableStateFlow<Map<String, String>>(emptyMap())
    private val observedSeq = MutableStateFlow<Map<String, JsonPrimitive?>>(emptyMap())

    private val mutableTyping = MutableStateFlow<Map<String, Long>>(emptyMap())
    val typingState: StateFlow<Map<String, Long>> = mutableTyping.asStateFlow()

    /**
     * The getter reads the cache's current value on every access, so it always returns the latest
     * ConversationCache items.
     */
    private val conversations: Map<String, JsonObject> get() = cache.value.items

    /*
     * Keeps a single IM session over ImsApi and exposes its connection state through a state flow.
     * connect binds the user, loads team routing and runs a first synchronize, then starts a
     * supervised scope with looping resync, reconnect and pending-message retry jobs. disconnect bumps
     * the revision counter, cancels that scope and resets all session state, including the outbox and
     * recall state. Suspending calls compare a revision snapshot after each await and throw
     * CancellationException if a disconnect happened in between.
     */
    /**
     * Set only after connect has stored a routing result; disconnect clears it.
     */
    override suspend fun connect(user: ImUser) {
        // Runs first so any earlier session's loops are cancelled and its state is wiped before
        // the new user is bound.
        disconnect()
        this.user = user
        api.bind(user)
        mutableConnection.value = ImConnectionState.CONNECTING
        // Snapshot for stale-work checks: if the snapshot is 3 and a disconnect runs during
        // routing(), the revision becomes 4 and this call aborts.
        val revision = this.revision
        try {
            // Teams are keyed by their "code" text; with duplicate codes the last entry wins.
            val routed = api.routing().associateBy { it.text("code") }
            if (revision != this.revision) throw CancellationException()
            teams = routed
            routingLoaded = true
            synchronize()
            mutableConnection.value = ImConnectionState.CONNECTED
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed routing fetch or first sync does not end connect; the background loops
            // below still start and retry.
            mutableConnection.value = ImConnectionState.RECONNECTING
        }
        // Rechecked so a disconnect during the catch path does not leave loops running for a dead
        // session.
        if (revision != this.revision) throw CancellationException()
        val scope = CoroutineScope(SupervisorJob() + dispatcher)
        // Periodic resync; a failed pass marks the connection as reconnecting until the next one succeeds.
        scope.launch {
            while (isActive) {
                try {
                    synchronize()
                    mutableConnection.value = ImConnectionState.CONNECTED
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    mutableConnection.value = ImConnectionState.RECONNECTING
                }
                delay(5000L)
            }
        }
        scope.launch { reconnect() }
        // Periodic retry of pending outgoing messages; failures wait for the next pass.
        scope.launch {
            while (isActive) {
                try {
                    recoverPending()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
                delay(5000L)
            }
        }
        // Stored so the next disconnect can cancel all three loops together.
        this.scope = scope
    }

    override fun disconnect() {
        // Incremented before any state is cleared, so in-flight connect or customerTeams calls see
        // the change at their next check.
        revision += 1L
        scope?.cancel()
        scope = null
        socket = null
        user = null
        api.clear()
        teams = emptyMap()
        routingLoaded = false
        cache.update { ConversationCache(it.version + 1L) }
        historyCursors.value = emptyMap()
        outbox.disconnected()
        recalls.reset(revision)
        knownMessages.value = emptyMap()
        observedSeq.value = emptyMap()
        mutableTyping.value = emptyMap()
        mutableConnection.value = ImConnectionState.DISCONNECTED
    }

    /**
     * Answers from the last routing result, so it is false for every code after a disconnect.
     */
    fun owns(teamCode: String): Boolean = teams.containsKey(teamCode)

    /**
     * Any exception from storageNamespace yields null.
     */
    internal fun pendingNamespace(): String? = runCatching { api.storageNamespace() }.getOrNull()

    suspend fun customerTeams(): List<TeamEntry> {
        ensureReady()
        val revision = this.revision
        // Refreshes the shared team map as a side effect, so owns reflects this newest result.
        val routed = api.routing().associateBy { it.text("code") }
        if (revision != this.revision) throw CancellationException()
        teams = routed
        // Only teams whose "enabled" is the boolean false are dropped; missing or non-boolean
        // values stay. A non-numeric "id" makes toLong throw, and a blank name falls back to a
        // fixed label.
        return routed
            .filterNot { it.value["enabled"]?.jsonPrimitive?.booleanOrNull == false }
            .map { (code, team) ->
                TeamEntry(team.text("id").toLong(), code, team.text("name").ifBlank { "\u5ba2\u670d" })
            }
    }

    /*
     * Keeps an in-memory map of conversations fetched through ImsApi, merging customer-service
     * conversations matched to routing teams with paged social conversations. ensureReady needs a
     * non-null user and loads the routing teams once. synchronize calls it, fetches both lists, builds
     * a new keyed map and swaps it into the cache only if the cache is unchanged. A revision snapshot
     * taken at the start lets results be dropped when the revision moves. After a successful swap it
     * emits the conversation list, runs synchronizeRecalls and emits a messages-changed event per
     * cached conversation.
     */
    /**
     * Snapshotted at the start of ensureReady and synchronize; any change before a result is
     * stored discards that result.
     */


    fun hasRouting(): Boolean = routingLoaded

    suspend fun ensureReady() {
        check(user != null) { "客服尚未登录" }
        if (routingLoaded) return
        val snapshot = revision
        // Teams are keyed by their "code" text; with duplicate codes the last team wins.
        val loaded = api.routing().associateBy { it.text("code") }
        // Drop the result if the revision changed while the request was running.
        if (snapshot != revision) throw CancellationException()
        teams = loaded
        routingLoaded = true
    }

    /**
     * The avatar falls back to "agent_avatar" when the target has none, and the list is ordered
     * newest first by lastMessageAt.
     */
    override suspend fun latestConversations(): List<ImConversation> =
        conversations.map { (key, item) ->
            val target = targetFor(key, item)
            ImConversation(
                id = target.id,
                scene = target.scene,
                name = target.name,
                avatarUrl = target.avatarUrl ?: item.text("agent_avatar").ifBlank { null },
                lastMessage = item.text("last_message_preview"),
                lastMessageTimestamp = timestamp(item.text("last_message_at")),
                unreadCount = item["unread"]?.jsonPrimitive?.intOrNull ?: 0
            )
        }.sortedByDescending { it.lastMessageTimestamp }

    /**
     * Customer-service keys are the bare id (a team code); other scenes prefix the id with their
     * wire value, so group "g1" becomes "<wireValue>:g1".
     */
    private fun targetKey(target: ImTarget): String =
        if (target.scene == ImScene.CUSTOMER_SERVICE) target.id else "${target.scene.wireValue}:${target.id}"

    private fun targetFor(key: String, item: JsonObject): ImTarget {
        // A missing or unknown scene defaults to customer service.
        val scene = when (item.text("scene")) {
            "private" -> ImScene.PRIVATE
            "group" -> ImScene.GROUP
            else -> ImScene.CUSTOMER_SERVICE
        }
        val id = when (scene) {
            // toLong throws on a blank or non-numeric peer_user_id, which aborts the whole caller.
            ImScene.PRIVATE -> buildImPeerId(item.text("peer_user_id").toLong())
            ImScene.GROUP -> item.text("code")
            else -> key
        }
        // Name falls back from the item's name, to the team name for this key, to "客服".
        val name = item.text("name").ifBlank { teams[key]?.let { it.text("name") }.orEmpty().ifBlank { "客服" } }
        return ImTarget(
            id = id,
            scene = scene,
            name = name,
            avatarUrl = item.text("avatar").ifBlank { null }
        )
    }

    internal suspend fun synchronize() {
        val snapshot = revision
        val cached = cache.value
        val userId = user?.id
        ensureReady()
        // Without routing teams no customer-service conversations are requested.
        val support = if (teams.isEmpty()) {
            emptyList<JsonObject>()
        } else {
            api.get("/conversations", mapOf("limit" to "100")).items()
        }
        // Page backwards through the social conversations until a short or repeated page.
        val socialItems = buildList {
            var before: String? = null
            while (true) {
                val response = api.get(
                    "/social/conversations",
                    if (before == null) emptyMap() else mapOf("before_id" to before.orEmpty())
                )
                val items = response.items()
                addAll(items)
                val nextBefore = items.lastOrNull()?.let { it.text("conversation_id") }
                // Stops on a page of under 100 items, a repeated cursor or a blank last id; a full
                // page ending in "x" fetches again with before_id "x".
                if (items.size < 100 || nextBefore == before || nextBefore.isNullOrBlank()) {
                    break
                }
                before = nextBefore
            }
        }
        if (snapshot != revision) return
        // Only the first conversation per team is kept, and teams whose id matches no routing team
        // are dropped.
        val supportByTeam = support.groupBy { it.text("team_id") }
            .mapNotNull { (teamId, items) ->
                val code = teams.values.firstOrNull { it.text("id") == teamId }?.let { it.text("code") }
                code?.let { it to items.first() }
            }
            .toMap()
        val nextCache = supportByTeam.toMutableMap()
        socialItems.forEach { item ->
            val id = item.text("conversation_id")
            require(id.isNotBlank())
            // The empty key only surfaces as the id if a social item has neither the private nor
            // the group scene.
            val target = targetFor("", item)
            // Social entries overwrite customer-service entries that share a key.
            nextCache[targetKey(target)] = JsonObject(item + ("id" to JsonPrimitive(id)))
        }
        // If another synchronize replaced the cache first, this run emits nothing.
        if (!cache.compareAndSet(cached, ConversationCache(cached.version + 1, nextCache))) return
        mutableEvents.emit(ImEvent.ConversationsUpdated(latestConversations(), userId))
        synchronizeRecalls(snapshot)
        if (snapshot != revision) return
        conversations.forEach { (key, item) ->
            val target = targetFor(key, item)
            mutableEvents.emit(
                ImEvent.MessagesChanged(
                    targetId = target.id,
                    scene = target.scene,
                    sourceUserId = userId
                )
            )
        }
    }

    /*
     * Implements the chat client over ImsApi HTTP calls and keeps a map of conversation JSON objects
     * keyed by targetKey. conversation resolves a target under a mutex: it checks the cache first and
     * asks the server only on a miss. Every cache change goes through updateCache together with the
     * revision read before any request. removeConversation hides a conversation on the server, drops
     * it from the cache and then emits the refreshed list through mutableEvents.
     */
    /**
     * Read before network work and handed to updateCache along with the change.
     */
    // Returns the cached conversation for the target, creating or fetching it on the server when missing.
    private suspend fun conversation(target: ImTarget): JsonObject = mutex.withLock {
        // Captured before any request, so updateCache receives the revision from before the await.
        val startedAt = revision
        val key = targetKey(target)
        conversations[key]?.let { return it }
        val value = when (target.scene) {
            ImScene.PRIVATE -> {
                val peerId = normalizeImUserId(target.id) ?: throw IllegalStateException("用户 ID 无效")
                val response = api.post("/social/private", buildJsonObject { put("peer_user_id", peerId) })
                // Copies conversation_id into "id" so that callers such as removeConversation can
                // read the same field for every scene.
                JsonObject(response + ("id" to JsonPrimitive(response.text("conversation_id"))))
            }
            ImScene.GROUP -> {
                val response = api.get("/social/groups/${target.id}")
                JsonObject(response + ("id" to JsonPrimitive(response.text("conversation_id"))))
            }
            ImScene.CUSTOMER_SERVICE -> {
                // Only teams already present in the teams map can open a customer-service
                // conversation.
                val team = teams[target.id] ?: throw IllegalStateException("未配置该客服团队")
                val response = api.post("/conversations", buildJsonObject { put("team_id", team.text("id")) })
                (response["Conversation"] ?: response["conversation"])?.jsonObject
                    ?: throw IllegalStateException("客服会话响应无效")
            }
        }
        updateCache(startedAt) { it + (key to value) }
        return value
    }

    override suspend fun subscribeGroups(groupIds: List<String>) {
        // Groups are resolved one after another, and each call takes the mutex separately.
        groupIds.forEach { conversation(ImTarget(it, ImScene.GROUP, "群聊")) }
    }

    override suspend fun unsubscribeGroups(groupIds: List<String>) {
        val startedAt = revision
        // Drops the keys of the form "group:<id>"; for groupIds ["7"], only "group:7" is removed.
        updateCache(startedAt) { current ->
            current.filterKeys { key -> groupIds.map { "group:$it" }.none { it == key } }
        }
    }

    override suspend fun removeConversation(conversation: ImConversation) {
        // Throws IllegalArgumentException for customer-service conversations before any request is
        // made.
        require(conversation.scene != ImScene.CUSTOMER_SERVICE) { "客服会话保留历史记录" }
        val startedAt = revision
        val target = ImTarget(conversation.id, conversation.scene, conversation.name)
        // May create the conversation on the server if it is not cached, because the hide call
        // needs its server id.
        val value = conversation(target)
        api.post("/social/conversations/${value.text("id")}/hide")
        // Runs only after the hide call returns; if that call throws, the cache stays unchanged.
        updateCache(startedAt) { current -> current - targetKey(target) }
        mutableEvents.emit(ImEvent.ConversationsUpdated(latestConversations(), user?.id))
    }

    /*
     * Loads a page of chat history for a target through ImsApi and turns it into ImMessage values
     * sorted by timestamp. Customer-service conversations read a timeline plus session events, and the
     * events become system notices; other scenes read sequenced messages. Each load records the
     * highest seq seen per conversation in observedSeq, sends it as a delivered receipt, and caches a
     * cursor in historyCursors so that the next older page continues from it. The revision captured at
     * the start is checked again after the calls that suspend, so a load that outlives a revision
     * change ends with CancellationException.
     */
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
                ImMessage("ims-session-${event.text("id")}", target.id, ImScene.CUSTOMER_SERVICE, "system", "系统", null, type.second, timestamp(event.text("created_at")), type = ImMessageType.SYSTEM, customType = type.first)
            }
            .filter { item -> beforeTimestamp == null || item.timestamp < beforeTimestamp }
        if (captured != revision) throw CancellationException()
        // Recalled messages are passed to publish with the captured revision before the page is
        // returned.
        converted.filter { it.recalled }.forEach { publish(it, currentUser, captured) }
        if (captured != revision) throw CancellationException()
        return (converted + systems).sortedBy { it.timestamp }
    }

    /*
     * Implements the IM client by submitting every outgoing message through one shared outbox. Each
     * send needs a logged-in user and reads the revision before submitting, then hands the outbox
     * result, the target, the user and that revision to sent. Text goes to the "messages" request and
     * media kinds go to "rich-messages", always with a client message id in the body. Overloads
     * without an id fill one in and delegate to the overloads that take one.
     */
    /**
     * Stays null until set; while null, every send throws before anything is submitted.
     */
    /**
     * Chooses a client message id, then delegates to the overload below.
     */
    override suspend fun sendText(target: ImTarget, text: String, senderName: String): ImMessage {
        // The platform marker text in customer service gets a key derived from the conversation round
        val key = if (target.scene == ImScene.CUSTOMER_SERVICE && text == "@@SB_CS_PLATFORM_V1@@{\"platform\":\"kmp_app\"}") {
            // The conversation is fetched first so the marker's key depends only on the
            // conversation id and its round.
            val conversation = sendConversation(target)
            "ims-platform-${conversation.text("id")}-${conversation.roundId()}"
        } else key()
        return sendText(target, text, senderName, key)
    }
    override suspend fun sendText(target: ImTarget, text: String, senderName: String, clientMessageId: String): ImMessage {
        val me = user ?: error("客服尚未登录")
        // Captured before the suspending submit, so sent gets the revision as it stood before this
        // send.
        val before = revision
        // The same id is passed to messageRequest and written into the body as client_msg_id.
        return sent(outbox.submit(messageRequest(target, clientMessageId, "messages", buildJsonObject {
            put("client_msg_id", clientMessageId); put("text", text)
        })), target, me, before)
    }

    /**
     * Id-less media overloads draw a fresh key() and reuse the explicit-id path.
     */
    override suspend fun sendImage(target: ImTarget, file: ImMediaFile, senderName: String) = sendImage(target, file, senderName, key())
    override suspend fun sendImage(target: ImTarget, file: ImMediaFile, senderName: String, clientMessageId: String) = media(target, file, "image", clientMessageId)
    override suspend fun sendVideo(target: ImTarget, file: ImMediaFile, senderName: String) = sendVideo(target, file, senderName, key())
    override suspend fun sendVideo(target: ImTarget, file: ImMediaFile, senderName: String, clientMessageId: String) = media(target, file, "video", clientMessageId)
    override suspend fun sendAudio(target: ImTarget, file: ImMediaFile, senderName: String) = sendAudio(target, file, senderName, key())
    override suspend fun sendAudio(target: ImTarget, file: ImMediaFile, senderName: String, clientMessageId: String) = media(target, file, "audio", clientMessageId)
    override suspend fun sendEmoji(target: ImTarget, file: ImMediaFile, payload: Map<String, String>, senderName: String, clientMessageId: String) = media(target, file, "emoji", clientMessageId)
    override suspend fun sendEmoji(target: ImTarget, file: ImMediaFile, payload: Map<String, String>, senderName: String) = media(target, file, "emoji", key())
    /**
     * The type string, such as "image" or "emoji", becomes message_type, and duration comes from
     * the file.
     */
    private suspend fun media(target: ImTarget, file: ImMediaFile, type: String, key: String): ImMessage {
        val me = user ?: error("客服尚未登录")
        val before = revision
        return sent(outbox.submit(messageRequest(target, key, "rich-messages", buildJsonObject {
            put("client_msg_id", key); put("message_type", type); put("duration", file.durationSeconds)
        }, file)), target, me, before)
    }

    /**
     * Delegates with a fresh key(), like the other id-less overloads.
     */
    override suspend fun sendCustom(target: ImTarget, customType: String, payload: Map<String, String>, senderName: String) =
        sendCustom(target, customType, payload, senderName, key())

    /*
     * Sends custom IM messages: sendCustom checks the type and builds a JSON content body,
     * messageRequest turns it into a pending request, and sent turns the server response into a
     * published message. The session revision and the storage namespace are captured before suspending
     * steps and compared afterwards. Any change throws CancellationException, so a stale session
     * neither sends nor publishes. A retry reuses its stored original request only if it matches the
     * new call exactly.
     */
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
        if (target.scene != ImScene.CUSTOMER_SERVICE || conversation.roundId() != null) return conversation
        val detailed = details(target)
        return detailed.takeIf { it.roundId() != null }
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
            JsonObject(content + ("round_id" to JsonPrimitive(requireNotNull(conversation.roundId()))))
        } else content
        return ImsPendingRequest(
            namespace = namespace,
            requestId = requestId,
            conversationId = conversation.text("id"),
            targetId = key,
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

    /*
     * Implements the ImClient contract over HTTP through an ImsApi, and routes outgoing messages
     * through an ImsOutbox that keeps its mirror and pending state in the user preference store. The
     * API and the outbox share one lenient Json configuration. markAsRead reports the last observed
     * sequence for a conversation. sendBusinessOrder checks an order reference, builds an order rich
     * message and submits it through the outbox.
     */


    override suspend fun markAsRead(target: ImTarget) {
        val conversation = conversation(target)
        val id = conversation.text("id")
        // No read receipt is sent until a sequence has been observed for this conversation id.
        val seq = observedSeq.value[id] ?: return
        api.put("/conversations/$id/read", buildJsonObject { put("seq", seq) })
    }

    suspend fun sendBusinessOrder(
        target: ImTarget,
        type: String,
        recordId: String,
        requestId: String,
    ): ImMessage {
        val orderRecordId = recordId.toLongOrNull()
        // For example, "0", "-3" or "abc" fail here with IllegalArgumentException; only positive
        // numeric ids in the customer-service scene pass.
        require(target.scene == ImScene.CUSTOMER_SERVICE && orderRecordId != null && orderRecordId > 0) { "订单记录无效" }
        // Sending needs a logged-in user; otherwise this throws IllegalStateException.
        val source = user ?: error("客服尚未登录")
        // Revision at the time of sending, passed on to sent()
        val captured = revision
        val body = buildJsonObject {
            put("client_msg_id", requestId)
            put("message_type", "order")
            put("order_type", type)
            // record_id is sent as the original string, not as the parsed number.
            put("record_id", recordId)
        }
        val request = messageRequest(target, requestId, "rich-messages", body)
        return sent(outbox.submit(request), target, source, captured)
    }

    // This file shows part of the class ImsImClient: the close operation, which confirms that a
    // conversation is closed, closes it when needed, and then publishes the resulting updates.
    // Members used here and declared in other parts of the class:
    //   suspend fun latestConversations(): List<ImConversation>
    //   private suspend fun conversation(target: ImTarget): JsonObject
    //   private fun closeConfirmedClosed(id: String, roundId: String, conversation: JsonObject): Boolean
    //   suspend fun details(target: ImTarget): JsonObject
    //   private fun updateCache(captured: Long, transform: (Map<String, JsonObject>) -> Map<String, JsonObject>)
    suspend fun close(target: ImTarget, expectedId: String, expectedRound: String?): JsonObject {
        val roundChangedMessage = "客服已开始新的接待，请重新确认是否结束"
        // The revision is read before any suspending call and handed to updateCache, so the cache
        // update is tied to the state seen when the close began.
        val captured = revision
        val currentConversation = conversation(target)
        val id = currentConversation.text("id")
        // The round comes from the current conversation, then from the details call; if both lack
        // it, the close fails before anything is sent.
        val roundId = currentConversation.roundId()
            ?: details(target).roundId()
            ?: error("接待信息尚未同步，请稍后重试")
        // Refuse to close when the caller confirmed a different conversation or reception round
        if (expectedId.isNotBlank() && expectedId != id || expectedRound != null && expectedRound != roundId) {
            error(roundChangedMessage)
        }
        val path = "/conversations/$id"
        // A conversation already confirmed closed for this id and round is reused as is, so no
        // close request is sent.
        val closedConversation = if (closeConfirmedClosed(id, roundId, currentConversation)) {
            currentConversation
        } else try {
            // The round id goes with the request, so the server acts only on the round the caller
            // confirmed.
            val result = api.post("$path/close", buildJsonObject {
                put("round_id", roundId)
            })
            // The response may wrap the conversation or be the conversation itself
            val returned = (result["Conversation"] ?: result["conversation"]) as? JsonObject ?: result
            if (closeConfirmedClosed(id, roundId, returned)) {
                returned
            } else {
                // When the response does not confirm the close, one fresh read decides the
                // outcome; otherwise the call fails with a retry message.
                val reread = api.get(path)
                if (!closeConfirmedClosed(id, roundId, reread)) {
                    error("暂未确认咨询已结束，请稍后重试")
                }
                reread
            }
        } catch (exception: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the handler below
            // would treat coroutine cancellation as an API failure.
            throw exception
        } catch (exception: Exception) {
            // API errors other than state conflicts and server failures are rethrown without rereading
            val canResolveByReread = exception !is ImsApiException ||
                exception.errorCode == "IMS_STATE_CONFLICT" || exception.status in setOf(409, 500, 502, 503, 504)
            if (!canResolveByReread) {
                throw exception
            }
            // If the reread also fails, a state conflict becomes a retry message; any other error
            // is rethrown as the original exception, not the read error.
            val reread = try {
                api.get(path)
            } catch (readException: CancellationException) {
                throw readException
            } catch (readException: Exception) {
                if (exception is ImsApiException && exception.errorCode == "IMS_STATE_CONFLICT") {
                    error("暂时无法确认接待状态，请稍后重试")
                }
                throw exception
            }
            if (closeConfirmedClosed(id, roundId, reread)) {
                reread
            } else {
                if (exception is ImsApiException && exception.errorCode == "IMS_STATE_CONFLICT") {
                    // On a conflict, comparing rounds picks the message: confirmed round r1 and
                    // reread round r1 gives "try later"; reread round r2 gives the round-changed
                    // message.
                    val concurrentRound = reread.roundId()
                    error(if (concurrentRound == roundId) "暂时无法结束咨询，请稍后重试" else roundChangedMessage)
                }
                throw exception
            }
        }
        // The cache is changed only after the close is confirmed, so failures above leave it
        // untouched.
        updateCache(captured) { conversations -> conversations + (targetKey(target) to closedConversation) }
        // The conversation list is sent before the messages change, and both carry the current
        // user's id, or null if none is set.
        mutableEvents.emit(ImEvent.ConversationsUpdated(latestConversations(), user?.id))
        mutableEvents.emit(ImEvent.MessagesChanged(target.id, target.scene, user?.id))
        return closedConversation
    }

    // True when the conversation is this id and round and the server reports it closed.
    private fun closeConfirmedClosed(id: String, roundId: String, conversation: JsonObject): Boolean =
        conversation.text("id") == id && conversation.roundId() == roundId && conversation.text("status") == "closed"

    /*
     * Drives a customer-service conversation through ImsApi. Each action resolves the target's
     * conversation and calls a conversation-scoped endpoint, and state-changing actions then call
     * synchronize(). Per-target conversations are cached in a MutableStateFlow. Writes to that cache
     * compare against a revision captured before the request.
     */

    /**
     * round_id comes from the argument, else from the conversation's own round_id, and is omitted
     * when both are blank; roundId "" with stored "r1" sends {"round_id":"r1"}.
     */
    suspend fun reopen(target: ImTarget, roundId: String = "") {
        val conversation = conversation(target)
        api.post(
            "/conversations/${conversation.text("id")}/reopen",
            buildJsonObject { roundId.ifBlank { conversation.text("round_id") }.takeIf(String::isNotBlank)?.let { put("round_id", it) } },
        )
        synchronize()
    }

    suspend fun startNew(target: ImTarget) {
        // Captured before the network call so updateCache can tell whether a newer revision began
        // while the request was in flight.
        val captured = revision
        val team = teams[target.id] ?: error("未配置该客服团队")
        val response = api.post(
            "/conversations",
            buildJsonObject {
                put("team_id", team.text("id"))
            },
        )
        // Either key casing is accepted; if both are absent, the !! throws NullPointerException.
        val conversation = (response["Conversation"] ?: response["conversation"])!!.jsonObject
        updateCache(captured) { items -> items + (targetKey(target) to conversation) }
        synchronize()
    }

    suspend fun evaluate(
        target: ImTarget,
        score: Int,
        comment: String,
        roundId: String = "",
    ) {
        val conversation = conversation(target)
        api.post(
            "/conversations/${conversation.text("id")}/evaluation",
            buildJsonObject {
                // Unlike reopen, the fallback reads the cached entry for the target key.
                roundId.ifBlank { conversations[targetKey(target)]?.text("round_id").orEmpty() }
                    .takeIf(String::isNotBlank)?.let { put("round_id", it) }
                put("score", score)
                put("comment", comment)
            },
        )
    }

    suspend fun queue(target: ImTarget): JsonObject =
        api.get("/conversations/${conversation(target).text("id")}/queue")

    suspend fun details(target: ImTarget): JsonObject {
        val captured = revision
        val conversation = conversation(target)
        val previousCache = cache.value
        val details = api.get("/conversations/${conversation.text("id")}")
        // A newer revision started while the request was running; this result is stale.
        if (captured != revision) throw CancellationException()
        // Checked before caching so a mismatched response never enters the cache.
        if (details.text("id") != conversation.text("id")) {
            error("客服会话响应与原会话不一致")
        }
        // Compared against the snapshot taken before the request; if the cache changed meanwhile
        // the write is skipped but details are still returned; version 4 becomes 5 otherwise.
        cache.compareAndSet(
            previousCache,
            ConversationCache(previousCache.version + 1, previousCache.items + (targetKey(target) to details)),
        )
        return details
    }

    /**
     * Delegates to media with the "audio" kind.
     */
    suspend fun voice(
        target: ImTarget,
        file: ImMediaFile,
        clientMessageId: String,
    ): ImMessage = media(target, file, "audio", clientMessageId)

    /*
     * Sends and recovers chat messages for the signed-in user over a WebSocket, turning replayed
     * outbox requests into messages through sent. Each operation first captures revision and compares
     * it again later, so work begun under an older account or environment stops with a
     * CancellationException. Conversation entries sit in a versioned state flow that changes only
     * through compare-and-set retries.
     */
    suspend fun recoverPending() {
        // Without a logged-in user, recovery is skipped entirely rather than failing.
        val source = user ?: return
        val captured = revision
        outbox.recover { request: ImsPendingRequest, obj: JsonObject ->
            val entry = conversations.entries.firstOrNull { it.value.text("id") == request.conversationId }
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
            conversations[targetKey(target)]?.text("id").orEmpty(),
            clientMessageId,
            conversations[targetKey(target)]?.roundId()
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

    private data class ConversationCache(
        val version: Long = 0,
        val items: Map<String, JsonObject> = emptyMap(),
    )

    /*
     * Keeps a realtime message connection open: one loop opens a WebSocket, asks it to watch, waits
     * for a "watching" reply and then reads event frames until the socket closes or fails. Results
     * leave through three flows: the connection state, a SharedFlow of ImEvent, and a map from
     * conversation keys to typing-expiry times. Each deduplicated event triggers synchronize. Message
     * events also fetch that one message by its sequence number and pass it to publish. The socket,
     * user and revision fields are shared with the rest of the class, and revision is read before a
     * fetch so that a result from an older session can be dropped.
     */

    /**
     * Starts DISCONNECTED; this loop sets CONNECTED only after the watch is confirmed and the
     * first synchronize has returned.
     */
    /**
     * Values are epoch-millisecond expiry times, set to currentTimeMillis plus 3000 when the
     * typing event arrives.
     */
    /**
     * Compared before and after a message fetch; if it changes in between, the fetched result
     * belongs to an older session and is skipped.
     */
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
                                val key = conversations.entries.firstOrNull {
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
                            val item = conversations.entries.firstOrNull {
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
                                    messageId = "ims-control-$eventId",
                                    targetId = localTarget.id,
                                    scene = ImScene.GROUP,
                                    senderId = "system",
                                    senderName = "系统",
                                    senderAvatarUrl = null,
                                    text = "",
                                    timestamp = timestamp(event.text("occurred_at")),
                                    type = ImMessageType.CUSTOM,
                                    customType = "kick",
                                    customPayload = mapOf(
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
                            val item = conversations.entries.firstOrNull {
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

    /*
     * Turns IMS server JSON into ImMessage events and replays recalls of customer-service messages,
     * while every ImClient member not overridden here goes to the delegate. synchronizeRecalls pages
     * through each known conversation's recall records and marks them in recalls. message() builds an
     * ImMessage from a JSON record and remembers which target its id belongs to in knownMessages.
     * publish() emits the result on mutableEvents. Each call carries a captured revision, and work is
     * dropped or cancelled once revision no longer matches it.
     */
    /**
     * Maps message id to the target key it was built for, so recalls are only replayed for
     * messages already handed out.
     */
    /**
     * A captured copy that no longer equals this value marks the work started with it as stale.
     */
    /**
     * While null, synchronizeRecalls does nothing.
     */
    private suspend fun synchronizeRecalls(captured: Long) {
        val currentUser = user ?: return
        for ((key, item) in conversations) {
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
        val conversation = conversations[key] ?: buildJsonObject {}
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
            targetId = target.id,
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
            timestamp = timestamp(item.text("created_at")),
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
            clientMessageId = item.text("client_msg_id").takeIf(String::isNotBlank),
            customPayload = media + imsMetadata + orderMetadata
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

    /*
     * Implements ImClient, keeping conversations as JSON objects keyed by string in a versioned
     * in-memory cache.
     */
    data class TeamEntry(val id: Long, val code: String, val name: String)
}
