/*
 * Implements the chat client over ImsApi HTTP calls and keeps a map of conversation JSON objects
 * keyed by targetKey. conversation resolves a target under a mutex: it checks the cache first and
 * asks the server only on a miss. Every cache change goes through updateCache together with the
 * revision read before any request. removeConversation hides a conversation on the server, drops
 * it from the cache and then emits the refreshed list through mutableEvents.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImConversation
import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.im.normalizeImUserId
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ImsImClient(
    private val api: ImsApi,
) : ImClient {
    private val mutableEvents = MutableSharedFlow<ImEvent>()
    private val mutex = Mutex()
    private var user: ImUser? = null
    private var teams: Map<String, JsonObject> = emptyMap()
    /**
     * Read before network work and handed to updateCache along with the change.
     */
    private var revision = 0L

    // Returns the cached conversation for the target, creating or fetching it on the server when missing.
    private suspend fun conversation(target: ImTarget): JsonObject = mutex.withLock {
        // Captured before any request, so updateCache receives the revision from before the await.
        val startedAt = revision
        val key = targetKey(target)
        getConversations()[key]?.let { return it }
        val value = when (target.scene) {
            ImScene.PRIVATE -> {
                val peerId = normalizeImUserId(target.id) ?: throw IllegalStateException("用户 ID 无效")
                val response = api.post("/social/private", buildJsonObject { put("peer_user_id", peerId) })
                // Copies conversation_id into "id" so that callers such as removeConversation can
                // read the same field for every scene.
                JsonObject(response + ("id" to JsonPrimitive(text(response, "conversation_id"))))
            }
            ImScene.GROUP -> {
                val response = api.get("/social/groups/${target.id}")
                JsonObject(response + ("id" to JsonPrimitive(text(response, "conversation_id"))))
            }
            ImScene.CUSTOMER_SERVICE -> {
                // Only teams already present in the teams map can open a customer-service
                // conversation.
                val team = teams[target.id] ?: throw IllegalStateException("未配置该客服团队")
                val response = api.post("/conversations", buildJsonObject { put("team_id", text(team, "id")) })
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
        api.post("/social/conversations/${text(value, "id")}/hide")
        // Runs only after the hide call returns; if that call throws, the cache stays unchanged.
        updateCache(startedAt) { current -> current - targetKey(target) }
        mutableEvents.emit(ImEvent.ConversationsUpdated(latestConversations(), user?.id))
    }

}
