/*
 * Keeps an in-memory map of conversations fetched through ImsApi, merging customer-service
 * conversations matched to routing teams with paged social conversations. ensureReady needs a
 * non-null user and loads the routing teams once. synchronize calls it, fetches both lists, builds
 * a new keyed map and swaps it into the cache only if the cache is unchanged. A revision snapshot
 * taken at the start lets results be dropped when the revision moves. After a successful swap it
 * emits the conversation list, runs synchronizeRecalls and emits a messages-changed event per
 * cached conversation.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImConversation
import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.im.buildImPeerId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class ImsImClient(
    private val api: ImsApi
) : ImClient {
    /**
     * Snapshotted at the start of ensureReady and synchronize; any change before a result is
     * stored discards that result.
     */
    private var revision = 0L
    private var routingLoaded = false
    private var user: ImUser? = null

    private val mutableEvents = MutableSharedFlow<ImEvent>()

    // Routing teams keyed by their code.
    private var teams: Map<String, JsonObject> = emptyMap()
    /**
     * Holds a version and a map from target key to raw conversation JSON; synchronize replaces it
     * only through compareAndSet.
     */
    private val cache = MutableStateFlow(ConversationCache(0L, emptyMap()))

    fun hasRouting(): Boolean = routingLoaded

    suspend fun ensureReady() {
        check(user != null) { "客服尚未登录" }
        if (routingLoaded) return
        val snapshot = revision
        // Teams are keyed by their "code" text; with duplicate codes the last team wins.
        val loaded = api.routing().associateBy { text(it, "code") }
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
        getConversations().map { (key, item) ->
            val target = targetFor(key, item)
            ImConversation(
                id = target.id,
                scene = target.scene,
                name = target.name,
                avatarUrl = target.avatarUrl ?: text(item, "agent_avatar").ifBlank { null },
                lastMessagePreview = text(item, "last_message_preview"),
                lastMessageAt = timestamp(text(item, "last_message_at")),
                unreadCount = item["unread"]?.jsonPrimitive?.intOrNull ?: 0
            )
        }.sortedByDescending { it.lastMessageAt }

    /**
     * Customer-service keys are the bare id (a team code); other scenes prefix the id with their
     * wire value, so group "g1" becomes "<wireValue>:g1".
     */
    private fun targetKey(target: ImTarget): String =
        if (target.scene == ImScene.CUSTOMER_SERVICE) target.id else "${target.scene.wireValue}:${target.id}"

    private fun targetFor(key: String, item: JsonObject): ImTarget {
        // A missing or unknown scene defaults to customer service.
        val scene = when (text(item, "scene")) {
            "private" -> ImScene.PRIVATE
            "group" -> ImScene.GROUP
            else -> ImScene.CUSTOMER_SERVICE
        }
        val id = when (scene) {
            // toLong throws on a blank or non-numeric peer_user_id, which aborts the whole caller.
            ImScene.PRIVATE -> buildImPeerId(text(item, "peer_user_id").toLong())
            ImScene.GROUP -> text(item, "code")
            else -> key
        }
        // Name falls back from the item's name, to the team name for this key, to "客服".
        val name = text(item, "name").ifBlank { teams[key]?.let { text(it, "name") }.orEmpty().ifBlank { "客服" } }
        return ImTarget(
            id = id,
            scene = scene,
            name = name,
            avatarUrl = text(item, "avatar").ifBlank { null }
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
                val nextBefore = items.lastOrNull()?.let { text(it, "conversation_id") }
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
        val supportByTeam = support.groupBy { text(it, "team_id") }
            .mapNotNull { (teamId, items) ->
                val code = teams.values.firstOrNull { text(it, "id") == teamId }?.let { text(it, "code") }
                code?.let { it to items.first() }
            }
            .toMap()
        val nextCache = supportByTeam.toMutableMap()
        socialItems.forEach { item ->
            val id = text(item, "conversation_id")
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
        getConversations().forEach { (key, item) ->
            val target = targetFor(key, item)
            mutableEvents.emit(
                ImEvent.MessagesChanged(
                    threadId = target.id,
                    scene = target.scene,
                    currentUserId = userId
                )
            )
        }
    }

}
