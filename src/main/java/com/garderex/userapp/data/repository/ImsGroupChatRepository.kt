/*
 * Builds GroupChat models from JSON objects, using small helpers for the numeric id and for
 * boolean flags.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.im.ims.ImsApi
import com.garderex.userapp.core.im.ims.ImsApiException
import com.garderex.userapp.core.im.ims.items
import com.garderex.userapp.core.im.ims.text
import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.GroupAdmin
import com.garderex.userapp.domain.model.GroupApplication
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.model.GroupMember
import com.garderex.userapp.domain.model.GroupPage
import com.garderex.userapp.domain.repository.GroupChatRepository
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * String.toLong throws NumberFormatException when the text is not a whole number.
 */
private fun JsonObject.id(): Long = text("conversation_id").toLong()

/**
 * Gives false when the key is missing or its value is not a boolean literal. A non-primitive value
 * makes jsonPrimitive throw.
 */
private fun JsonObject.flag(key: String): Boolean = this[key]?.jsonPrimitive?.booleanOrNull == true

/**
 * A blank avatar becomes null, and a missing member_count becomes 0. A missing or non-array
 * members value gives an empty list. application_status is null unless it is an int.
 */
private fun JsonObject.group(): GroupChat = GroupChat(
    relationshipId = id(),
    chatCode = text("code"),
    name = text("name"),
    introduction = text("introduction"),
    avatarUrl = text("avatar").ifBlank { null },
    isInGroup = flag("is_in_group"),
    isOwner = flag("is_owner"),
    isAdmin = flag("is_admin"),
    ownerUserId = text("owner_user_id").toLong(),
    memberCount = this["member_count"]?.jsonPrimitive?.intOrNull ?: 0,
    members = (this["members"] as? JsonArray).orEmpty().map { it.jsonObject.let { m -> GroupMember(m.text("user_id").toLong(), m.text("nickname"), m.text("avatar")) } },
    showOnProfile = flag("show_on_profile"),
    isFull = flag("is_full"),
    applicationStatus = this["application_status"]?.jsonPrimitive?.intOrNull
)

/*
 * Serves group chat operations by sending requests to the IMS social group endpoints and turning
 * the JSON replies into domain models. Every public method runs its work through call, which moves
 * it onto the IO dispatcher and wraps the outcome in an ApiResult. Paged lists treat a page of
 * exactly 20 items as a sign that more may follow. Group creation keeps one pending request in
 * instance state, so that a retry with the same input sends the same client request id. That state
 * is cleared only once a group code comes back.
 */

class ImsGroupChatRepository(
    private val api: ImsApi,
    private val dispatchers: DispatcherProvider,
    private val uploadAvatar: suspend (ByteArray, String, String) -> String
) : GroupChatRepository {
    /**
     * hasMore is true only when the page is full. For example, 20 items gives true and 7 gives
     * false, so a last page of exactly 20 still reports more.
     */
    override suspend fun publicGroups(userId: Long, page: Int) = call {
        val list = api.get(
            "/social/groups",
            mapOf("public_user_id" to userId.toString(), "page" to page.toString())
        ).items().map { it.group() }
        GroupPage(list, list.size == 20)
    }
    override suspend fun listForUser(userId: Long) = call {
        val all = mutableListOf<GroupChat>()
        var page = 1
        // Fetches page 1, 2, 3 and so on until a page holds a number of items other than 20. For
        // example, pages of 20, 20 and 3 items yield 43 groups after three requests.
        while (true) {
            val current = api.get("/social/groups", mapOf("page" to page.toString())).items().map { it.group() }
            all += current
            if (current.size != 20) break
            page++
        }
        all.toList()
    }
    override suspend fun detail(chatCode: String) = call { group(chatCode).group() }
    override suspend fun joinInfo(chatCode: String) = call {
        group(chatCode, true).group()
    }
    override suspend fun setVisibility(chatCode: String, visible: Boolean) = call {
        action(
            group(chatCode).id(), "visibility",
            buildJsonObject { put("visible", visible) }
        )
    }
    /**
     * Holds the namespace-plus-body key of the last unfinished create and the client request id it
     * used.
     */
    private var pendingCreate: Pair<String, String>? = null
    override suspend fun create(
        name: String, introduction: String, creatorUserId: Long,
        avatarUrl: String
    ) = call {
        val body = buildJsonObject {
            put("name", name)
            put("introduction", introduction)
            put("avatar", avatarUrl)
        }
        val namespace = api.storageNamespace()
        // Joining the storage namespace with the body means a retry only matches under the same
        // account or environment and with the same name, introduction and avatar.
        val key = namespace + body
        // An identical pending request reuses its client request id
        val pending = pendingCreate?.takeIf { it.first == key }
        // The also call applies only to the newly built id, so pendingCreate is written just when
        // a fresh id is made. A reused id leaves the stored pair as it is.
        val requestId = pending?.second ?: "group-${currentTimeMillis()}-${Random.nextLong().toULong()}"
            .also { pendingCreate = key to it }
        val response = try {
            api.post("/social/groups", JsonObject(body + ("client_request_id" to JsonPrimitive(requestId))))
        } catch (e: ImsApiException) {
            // On a conflict for a repeated request, look up whether the earlier attempt created the group
            val recoverable = pending != null && e.status == 409 &&
                e.errorCode in setOf("IMS_STATE_CONFLICT", "IMS_CLIENT_MESSAGE_CONFLICT")
            if (!recoverable) throw e
            // The namespace is checked before and after the lookup, so a result fetched while the
            // account or environment changed is never returned.
            if (api.storageNamespace() != namespace)
                throw CancellationException("建群账号或环境已变化")
            // Cancellation passes through unchanged. Any other lookup failure rethrows the
            // original conflict, not the lookup error.
            val legacy = try {
                api.get("/social/group-creations/$requestId")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (ignored: Exception) {
                throw e
            }
            if (api.storageNamespace() != namespace)
                throw CancellationException("建群账号或环境已变化")
            // The creation record stands in for the post response only when both flags are set.
            // Otherwise the conflict is raised.
            if (!legacy.flag("legacy_intent") || !legacy.flag("enabled"))
                throw e
            legacy
        }
        val code = response.text("code")
        if (code.isBlank()) throw IllegalStateException("群聊响应缺少标识")
        // pendingCreate is cleared only after a non-blank code. A failed attempt keeps the id, so
        // the next identical create reuses it.
        pendingCreate = null
        code
    }
    override suspend fun update(id: Long, name: String, introduction: String?, avatarUrl: String?) =
        call { action(id, "update", buildJsonObject { put("name", name); put("introduction", introduction); put("avatar", avatarUrl) }) }
    override suspend fun approveJoin(chatCode: String, userId: Long) = call {
        api.post("/social/groups/$chatCode/accept-invite")
        Unit
    }
    override suspend fun quit(id: Long, chatCode: String, userId: Long) = call { action(id, "quit") }
    override suspend fun disband(id: Long, chatCode: String) = call { action(id, "disband") }
    override suspend fun kickMembers(relationshipId: Long, userIds: List<Long>) = call {
        // An empty selection is rejected before any request is sent.
        if (userIds.isEmpty()) throw IllegalArgumentException("请选择要移除的群成员")
        action(relationshipId, "kick", users(userIds))
    }
    override suspend fun admins(relationshipId: Long) = call {
        // Reads every page of the user's groups and picks the one whose relationship id matches. A
        // group without a members array yields no admins.
        val group = allOwnGroups().firstOrNull { it.id() == relationshipId }
            ?: throw IllegalStateException("群聊不存在或已退出")
        (group["members"] as? JsonArray).orEmpty().map { it.jsonObject }
            .filter { it.text("role") == "admin" }
            .map {
                GroupAdmin(
                    it.text("id").toLong(),
                    it.text("user_id").toLong(),
                    it.text("nickname"),
                    it.text("avatar")
                )
            }
    }

    private suspend fun allOwnGroups(): List<JsonObject> {
        val result = mutableListOf<JsonObject>()
        var page = 1
        while (true) {
            val current = api.get("/social/groups", mapOf("page" to page.toString())).items()
            result += current
            if (current.size != 20) break
            page++
        }
        return result.toList()
    }
    override suspend fun addAdmins(relationshipId: Long, userIds: List<Long>) = call {
        // Accepts between 1 and 5 user ids.
        if (userIds.isEmpty() || userIds.size > 5) throw IllegalArgumentException("最多可设置5名管理员")
        action(relationshipId, "add-admin", users(userIds))
    }
    override suspend fun removeAdmin(adminRecordId: Long) = call {
        api.post("/social/group-admins/$adminRecordId/remove")
        Unit
    }
    override suspend fun submitApplication(chatCode: String, reason: String) = call {
        api.post("/social/groups/$chatCode/apply", buildJsonObject { put("reason", reason) })
        Unit
    }
    override suspend fun applications(chatCode: String, processed: Boolean, page: Int) = call {
        val items = api.get(
            "/social/groups/${group(chatCode).id()}/applications",
            mapOf("processed" to processed.toString(), "page" to page.toString())
        ).items().map {
            // A blank nickname becomes "用户 <id>" and a blank avatar becomes null. A status that is
            // missing or not an integer becomes 0.
            val user = it.text("applicant_user_id").toLong()
            GroupApplication(
                it.text("id").toLong(), user,
                it.text("nickname").ifBlank { "用户 $user" },
                it.text("avatar").ifBlank { null }, it.text("reason"),
                it.text("created_at"), it["status"]?.jsonPrimitive?.intOrNull ?: 0
            )
        }
        GroupPage(items, items.size == 20)
    }
    override suspend fun reviewApplication(applicationId: Long, approve: Boolean) = call {
        api.post("/social/group-applications/$applicationId/review", buildJsonObject { put("approve", approve) })
        Unit
    }
    override suspend fun uploadAvatar(bytes: ByteArray, fileName: String, mimeType: String) = call {
        uploadAvatar.invoke(bytes, fileName, mimeType)
    }

    /**
     * With preview set, the request adds preview=true to the query. Otherwise no query parameters
     * are sent.
     */
    private suspend fun group(code: String, preview: Boolean = false) = api.get(
        "/social/groups/$code",
        if (preview) mapOf("preview" to "true") else emptyMap()
    )

    /**
     * Posts to /social/groups/<id>/<name>. Actions that need no data send an empty JSON object.
     */
    private suspend fun action(
        id: Long,
        name: String,
        body: JsonObject = buildJsonObject { }
    ) {
        api.post("/social/groups/$id/$name", body)
    }

    /**
     * Builds {"user_ids":[...]} in the order the ids were given.
     */
    private fun users(ids: List<Long>) = buildJsonObject {
        put(
            "user_ids",
            buildJsonArray { ids.forEach { add(JsonPrimitive(it)) } }
        )
    }

    /**
     * ImsApiException is rethrown as ApiBusinessException with its status and message, using an
     * empty string when the message is null. Other exceptions reach safeApiCall as they were
     * thrown.
     */
    private suspend fun <T> call(block: suspend () -> T): ApiResult<T> = withContext(dispatchers.io) {
        safeApiCall { try { block() } catch (e: ImsApiException) {
            throw ApiBusinessException(e.status, e.message.orEmpty())
        } }
    }
}
