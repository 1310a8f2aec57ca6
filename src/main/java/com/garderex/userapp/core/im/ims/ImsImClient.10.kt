/*
 * Drives a customer-service conversation through ImsApi. Each action resolves the target's
 * conversation and calls a conversation-scoped endpoint, and state-changing actions then call
 * synchronize(). Per-target conversations are cached in a MutableStateFlow. Writes to that cache
 * compare against a revision captured before the request.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMediaFile
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class ImsImClient(
    private val api: ImsApi,
) : ImClient {
    /**
     * Keyed by target id; startNew fails with IllegalStateException when the target has no entry.
     */
    private var teams: Map<String, JsonObject> = emptyMap()
    private var revision = 0L
    private val cache = MutableStateFlow(ConversationCache(items = emptyMap()))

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
                roundId.ifBlank { getConversations()[targetKey(target)]?.text("round_id").orEmpty() }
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

}
