/*
 * Implements the ImClient contract over HTTP through an ImsApi, and routes outgoing messages
 * through an ImsOutbox that keeps its mirror and pending state in the user preference store. The
 * API and the outbox share one lenient Json configuration. markAsRead reports the last observed
 * sequence for a conversation. sendBusinessOrder checks an order reference, builds an order rich
 * message and submits it through the outbox.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ImsImClient(
    private val baseUrl: String,
    preferenceStore: UserPreferenceStore,
    client: HttpClient = imsHttpClient(),
    private val imageCompressor: ((ByteArray) -> ByteArray)? = null,
) : ImClient {
    /**
     * Unknown keys in responses are ignored, and null properties are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val api = ImsApi(baseUrl, preferenceStore, client, json)
    private val outbox = ImsOutbox(
        scope = scope,
        api = api,
        json = json,
        store = ImsMirrorStore(preferenceStore, "im.customer_mirror.v1", json),
        pendingStore = ImsPendingStore(preferenceStore, "im.customer_pending.v1", json),
    )
    private var user: ImUser? = null
    private val observedSeq = MutableStateFlow<Map<String, JsonPrimitive>>(emptyMap())

    internal var revision: Long = 0L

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
}
