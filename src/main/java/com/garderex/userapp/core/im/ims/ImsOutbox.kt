/*
 * Keeps outgoing IMS requests in a persistent store until the server acknowledges them, and
 * publishes how many are still pending as a recovery state. Requests are split into two lanes,
 * ordinary messages and platform probes, and each lane is serialized by its own mutex so the two
 * never block each other. Every delivery goes through execute. It first asks the server whether
 * the client message id already arrived, uploads media when needed, posts the request, checks the
 * acknowledgement and removes the row from the store. A request whose namespace no longer matches
 * the API's current one is cancelled, and a request needing round binding is discarded and
 * remembered so that later calls for it fail at once. updateState recounts the store after every
 * operation.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImMessageDiscardedException
import com.garderex.userapp.core.im.ImSendUnconfirmedException
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * onDiscarded runs after discard has removed a request from the store, and only if the namespace
 * is still current.
 */
internal class ImsOutbox(
    private val api: ImsApi,
    private val store: ImsOutboxStore,
    private val onDiscarded: suspend (ImsPendingRequest) -> Unit = {},
) {
    // Serializes the message lane. recoverMessage takes this mutex directly.
    private val messageMutex = Mutex()
    private val controlMutex = Mutex()
    // Keeps recounts from interleaving, so each published state comes from one read of the store.
    private val stateMutex = Mutex()
    private val diagnostics = ImsOutboxDiagnostics()
    private val mutableState = MutableStateFlow(ImsRecoveryState())
    val state: StateFlow<ImsRecoveryState> = mutableState.asStateFlow()
    // Namespace and request id pairs dropped by discard. Only the 64 most recent are kept, so
    // checkNotDiscarded can reject late calls for them without the set growing without limit.
    private val discardedRequests = MutableStateFlow<Set<Pair<String, String>>>(emptySet())

    // Resets the counts and the error without touching the store. The next updateState recounts
    // from the store.
    fun disconnected() {
        mutableState.value = ImsRecoveryState()
    }

    // The lane is chosen from the request itself. checkCurrent throws CancellationException if the
    // account or environment has changed.
    suspend fun submit(request: ImsPendingRequest): JsonObject = lane(request.isPlatformProbe()).withLock {
        checkCurrent(request)
        val control = request.isPlatformProbe()
        val namespace = request.namespace
        try {
            val pending = deliveryPending(namespace, control)
            checkNotDiscarded(namespace, request.requestId)
            // A message may not queue behind another pending one that shares its delivery lane.
            // The caller gets ImSendUnconfirmedException and must recover first. A stored request
            // with the same requestId is excluded, so resubmitting it goes ahead.
            if (!control && pending.any { it.requestId != request.requestId && it.sharesDeliveryLane(request) }) {
                throw ImSendUnconfirmedException("前一条消息发送结果待确认，请点击恢复")
            }
            // A control request reuses a pending one of the same conversation round instead of queueing again.
            val ready = (if (control) {
                pending.firstOrNull { it.conversationId == request.conversationId && it.roundId() == request.roundId() }
            } else {
                null
            }) ?: store.enqueue(request) ?: error("客服待发消息保存失败")
            // A request needing round binding is never delivered. Its row is discarded and the
            // caller is told.
            if (ready.needsRoundBinding()) {
                discard(ready)
                throw ImMessageDiscardedException(ready.requestId)
            }
            execute(ready)
        } finally {
            // Recounts even on failure, so the state shows a request that was left pending.
            updateState(namespace)
        }
    }

    // Runs the message lane first, then the control lane, holding each lane's mutex for its whole
    // pass.
    suspend fun recover(onConfirmed: suspend (ImsPendingRequest, JsonObject) -> Unit) {
        val namespace = api.storageNamespace()
        listOf(false, true).forEach { control ->
            lane(control).withLock {
                var lastError: String? = null
                // Requests that share a lane with a failed one are left for a later attempt.
                val failed = mutableListOf<ImsPendingRequest>()
                deliveryPending(namespace, control).forEach { request ->
                    if (failed.none { collected ->
                            if (control) {
                                collected.conversationId == request.conversationId && collected.roundId() == request.roundId()
                            } else {
                                collected.sharesDeliveryLane(request)
                            }
                        }
                    ) {
                        // Cancellation, including a namespace change from checkCurrent, aborts the
                        // whole recovery. Other failures are collected so that related requests
                        // are skipped.
                        try {
                            onConfirmed(request, execute(request))
                        } catch (throwable: CancellationException) {
                            throw throwable
                        } catch (throwable: Exception) {
                            // Only message failures become the visible error. A probe failure just
                            // blocks later probes of the same round.
                            if (!control) lastError = throwable.message
                            failed.add(request)
                        }
                    }
                }
                // Example: message A fails with error e, B shares A's lane and is skipped, and C
                // succeeds. The recount then sees A and B, with error e.
                updateState(namespace, lastError)
            }
        }
    }

    // Returns null when clientMessageId is not among the pending lineage, for instance after it
    // was already confirmed, once every lineage row found has been delivered.
    suspend fun recoverMessage(
        targetId: String,
        conversationId: String,
        clientMessageId: String,
        roundId: String? = null,
        onConfirmed: suspend (ImsPendingRequest, JsonObject) -> Unit,
    ): JsonObject? = messageMutex.withLock {
        val namespace = api.storageNamespace()
        val pending = deliveryPending(namespace, control = false).filter { it.targetId == targetId }
        // Refreshes the state before the discard check, which may throw.
        updateState(namespace)
        checkNotDiscarded(namespace, clientMessageId)
        val target = pending.firstOrNull { it.requestId == clientMessageId }
        // When the target is no longer pending, the caller's roundId and conversationId choose the
        // lineage.
        val round = target?.roundId() ?: roundId
        // A null round matches every row, and a row without a round matches any round.
        val lineage = pending.filter {
            it.conversationId == (target?.conversationId ?: conversationId) &&
                (round == null || it.roundId() == null || it.roundId() == round)
        }
        try {
            var response: JsonObject? = null
            // Earlier requests of the same lineage are delivered first; stop once the requested one is confirmed.
            for (request in lineage) {
                val confirmed = execute(request)
                onConfirmed(request, confirmed)
                if (request.requestId == clientMessageId) {
                    response = confirmed
                    break
                }
            }
            updateState(namespace)
            response
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            // Records the failure message in the state before rethrowing.
            updateState(namespace, throwable.message)
            throw throwable
        }
    }

    // Reads the store directly, probes included, without taking a lane lock.
    suspend fun originalRequest(targetId: String, requestId: String): ImsPendingRequest? {
        val namespace = api.storageNamespace()
        checkNotDiscarded(namespace, requestId)
        return store.pending(namespace).firstOrNull { it.targetId == targetId && it.requestId == requestId }
    }

    private suspend fun deliveryPending(namespace: String, control: Boolean): List<ImsPendingRequest> {
        val pending = store.pending(namespace).filter { it.isPlatformProbe() == control }
        // Reading the pending rows also discards, as a side effect, every row that needs round
        // binding.
        pending.filter { it.needsRoundBinding() }.forEach { request -> discard(request) }
        return pending.filterNot { it.needsRoundBinding() }
    }

    private suspend fun discard(request: ImsPendingRequest) {
        checkCurrent(request)
        // Set plus keeps insertion order, so takeLast(64) keeps the newest pairs. For example, a
        // 65th distinct pair evicts the oldest one. Re-adding a pair that is already present does
        // not move it.
        discardedRequests.update { (it + (request.namespace to request.requestId)).toList().takeLast(64).toSet() }
        store.remove(request.namespace, request.requestId)
        // Checks again after the removal, so onDiscarded is skipped if the account changed
        // meanwhile.
        checkCurrent(request)
        onDiscarded(request)
    }

    private fun checkNotDiscarded(namespace: String, requestId: String) {
        if (namespace to requestId in discardedRequests.value) throw ImMessageDiscardedException(requestId)
    }

    private fun lane(control: Boolean): Mutex = if (control) controlMutex else messageMutex

    private suspend fun execute(request: ImsPendingRequest): JsonObject {
        checkNotDiscarded(request.namespace, request.requestId)
        // Names the step in progress, for diagnostics.failure.
        var stage = "confirm"
        return try {
            checkCurrent(request)
            // Checking status first makes retries idempotent. If the server already holds this
            // client id, its message is returned without posting again.
            confirm(request)?.let { return@execute it }
            var body = Json.parseToJsonElement(request.body).jsonObject
            // A media_key in the body means an earlier upload was saved, so the upload is skipped.
            if (request.media != null && body["media_key"] == null) {
                stage = "upload"
                body = upload(request, body)
            }
            checkCurrent(request)
            stage = "send"
            val response = try {
                api.post("/conversations/${request.conversationId}/${request.path}", body)
            } catch (throwable: ImsApiException) {
                // An expired media reference gets one retry: reconfirm, upload again, then send
                // again. A second failure falls to the outer catch.
                if (
                    throwable.status == 400 &&
                    throwable.errorCode == "IMS_MEDIA_REFERENCE_EXPIRED" &&
                    request.media != null &&
                    body["media_key"] != null
                ) {
                    checkCurrent(request)
                    stage = "reconfirm"
                    confirm(request)?.let { return@execute it }
                    stage = "upload"
                    body = upload(request, body)
                    checkCurrent(request)
                    stage = "send"
                    api.post("/conversations/${request.conversationId}/${request.path}", body)
                } else {
                    throw throwable
                }
            }
            checkCurrent(request)
            stage = "acknowledgement"
            // Accepts either key casing. A missing message counts as unconfirmed.
            val message = (response["Message"] ?: response["message"]) as? JsonObject ?: error("客服发送结果尚未确认")
            validateAcknowledgement(request, message)
            // The row is removed only after validation, so a mismatched acknowledgement leaves it
            // for recovery.
            store.remove(request.namespace, request.requestId)
            response
        } catch (throwable: CancellationException) {
            // CancellationException escapes unwrapped, so a namespace change stops the caller
            // instead of looking like an unconfirmed send.
            throw throwable
        } catch (throwable: Exception) {
            diagnostics.failure(request, stage, throwable)
            // Every other failure, including a validation error, is wrapped with its cause.
            throw ImSendUnconfirmedException("发送结果待确认，请点击恢复", throwable)
        }
    }

    private suspend fun confirm(request: ImsPendingRequest): JsonObject? {
        checkCurrent(request)
        val status = api.get(
            "/conversations/${request.conversationId}/message-status",
            mapOf("client_msg_id" to request.requestId),
        )
        checkCurrent(request)
        val exists = status["found"]?.jsonPrimitive?.booleanOrNull == true
        if (!exists) {
            // A found value that is missing or not a boolean fails here, and execute wraps that
            // failure.
            require(status["found"]?.jsonPrimitive?.booleanOrNull == false) { "客服确认响应无效" }
            return null
        }
        val message = status["message"] as? JsonObject ?: error("客服确认响应无效")
        validateAcknowledgement(request, message)
        store.remove(request.namespace, request.requestId)
        // Uses the same Message key as a post response, so callers read both alike. Idempotent
        // marks a result that came from the status check.
        return buildJsonObject {
            put("Message", message)
            put("Idempotent", true)
        }
    }

    private suspend fun upload(request: ImsPendingRequest, body: JsonObject): JsonObject {
        checkCurrent(request)
        val upload = api.request(
            HttpMethod.Post,
            "/conversations/${request.conversationId}/uploads",
            bytes = requireNotNull(request.media),
            mime = request.mimeType ?: error("缺少媒体类型"),
        )
        checkCurrent(request)
        val key = upload.text("key")
        require(key.isNotBlank()) { "媒体上传响应无效" }
        val updated = JsonObject(body + ("media_key" to JsonPrimitive(key)))
        // Saved so that a retry reuses the key instead of uploading again.
        store.updateBody(request.namespace, request.requestId, updated.toString())
        return updated
    }

    private fun checkCurrent(request: ImsPendingRequest) {
        // Throws CancellationException so that execute passes it through rather than wrapping it.
        if (api.storageNamespace() != request.namespace) throw CancellationException("客服账号或环境已变化")
    }

    private fun validateAcknowledgement(request: ImsPendingRequest, message: JsonObject) {
        val requestRound = request.roundId()
        // Rounds are compared only when both the request and the message carry one.
        if (requestRound != null && message.text("round_id").isNotBlank() && message.roundId() != requestRound) {
            throw IllegalArgumentException("客服确认响应与原接待轮次不一致")
        }
        require(
            message.text("id").isNotBlank() &&
                message.text("client_msg_id") == request.requestId &&
                message.text("conversation_id") == request.conversationId,
        ) { "客服确认响应与原请求不一致" }
    }

    private suspend fun updateState(namespace: String, error: String? = null) = stateMutex.withLock {
        // The account or environment may change while the store is read; stale namespaces leave the state alone.
        if (runCatching { api.storageNamespace() }.getOrNull() != namespace) return@withLock
        val rows = store.pending(namespace)
        if (runCatching { api.storageNamespace() }.getOrNull() != namespace) return@withLock
        val control = rows.count(ImsPendingRequest::isPlatformProbe)
        // Passes the message count, the error and the probe count. Example: 3 rows with 1 probe
        // and no new error give 2, the previous error and 1. A single probe row gives 0, null and
        // 1.
        mutableState.value = ImsRecoveryState(
            rows.size - control,
            error ?: if (rows.size > control) mutableState.value.error else null,
            control,
        )
    }
}
