/*
 * Manages one customer-service conversation over ImsImClient for a single target and publishes its
 * status as a StateFlow. Order cards, business orders and voice messages are each held as a
 * pending request (request number plus payload) until the client call returns, so a failed send
 * can be retried with the same request number. Pending data is bound to the client's pending
 * namespace. When that changes, bindPendingOwner drops all pending sends, resets the state and
 * bumps refreshGeneration so in-flight refreshes are ignored. While close runs, the closing flag
 * blocks typing, sending and refreshing.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImMediaFile
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.platform.RecordedAudio
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.repository.CustomerOrder
import kotlin.random.Random
import kotlin.random.nextULong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class ImsSessionController(
    private val ims: ImsImClient,
    private val target: ImTarget,
) {
    private val mutableState = MutableStateFlow(ImsSessionState())
    val state: StateFlow<ImsSessionState> = mutableState.asStateFlow()
    val recoveryState: StateFlow<ImsRecoveryState> get() = ims.recoveryState
    suspend fun recoverPending() = ims.recoverPending()
    val teamCode: String get() = target.id
    val typingState: StateFlow<Map<String, Long>> get() = ims.typingState
    suspend fun typing() {
        // Typing notices are not sent while a close is in progress or after the status becomes
        // closed.
        if (!state.value.closing && state.value.status != "closed") {
            ims.typing(target)
        }
    }
    fun clearTyping() = ims.clearTyping()
    private var pendingVoice: Pair<String, RecordedAudio>? = null
    private var pendingOrder: Pair<String, String>? = null
    private var pendingBusiness: Pair<String, CustomerOrder>? = null
    private var pendingOwner: String? = null
    /**
     * Incremented on every namespace change and every close; refresh captures it before its
     * network calls and writes state only if it is still unchanged afterwards.
     */
    private var refreshGeneration = 0L

    // When the IM account changes, pending sends and the session state belong to the old account and are dropped.
    private fun bindPendingOwner() {
        val current = ims.pendingNamespace()
        if (current != pendingOwner) {
            refreshGeneration += 1
            pendingOwner = current
            pendingVoice = null
            pendingOrder = null
            pendingBusiness = null
            mutableState.value = ImsSessionState()
        }
    }
    /**
     * Hides a pending order left by another namespace without clearing it; the next send that
     * calls bindPendingOwner clears it.
     */
    val pendingOrderNumber: String? get() = pendingOrder?.second.takeIf {
        it != null && pendingOwner == ims.pendingNamespace()
    }
    val pendingBusinessOrder: CustomerOrder? get() = pendingBusiness?.second.takeIf {
        it != null && pendingOwner == ims.pendingNamespace()
    }

    suspend fun sendBusinessOrder(order: CustomerOrder) {
        bindPendingOwner()
        requireInputAllowed()
        // A failed earlier send leaves its pair in place, so a retry reuses the same request
        // number. For example, if sending order A fails, the pending pair is (req1, A): sending B
        // then fails the check below, and sending A again reuses req1.
        val pending = pendingBusiness ?: (
            "order-${currentTimeMillis()}-${Random.nextULong()}" to order
            ).also { pendingBusiness = it }
        check(pending.second == order) { "请先确认上次订单卡片的发送结果" }
        ims.sendBusinessOrder(
            target = target,
            type = order.type.wire,
            recordId = order.id,
            requestId = pending.first,
        )
        // Cleared only when the client call returns normally; an exception leaves the pending pair
        // for a retry.
        pendingBusiness = null
    }
    val hasPendingVoice: Boolean get() = pendingVoice != null && pendingOwner == ims.pendingNamespace()

    suspend fun refresh() {
        if (state.value.closing) return
        bindPendingOwner()
        val generation = refreshGeneration
        ims.ensureReady()
        val details = ims.details(target)
        val status = details.text("status")
        // The queue is fetched only while waiting; otherwise position and waitingSeconds fall back
        // to 0.
        val queue = if (status == "waiting") ims.queue(target) else null
        // Results of a refresh overtaken by an account change or a close are discarded.
        if (generation == refreshGeneration && !state.value.closing) {
            mutableState.value = ImsSessionState(
                owned = true,
                status = status,
                queuePosition = queue?.get("position")?.jsonPrimitive?.longOrNull ?: 0,
                waitingSeconds = queue?.get("waiting_seconds")?.jsonPrimitive?.longOrNull ?: 0,
                peerReadSeq = details["peer_read_seq"]?.jsonPrimitive?.longOrNull ?: 0,
                conversationId = details.text("id"),
                roundId = details.roundId(),
            )
        }
    }

    /**
     * The conversation id and round id sent to the server come from expected, which defaults to
     * the state at call time.
     */
    suspend fun close(expected: ImsSessionState = state.value) {
        bindPendingOwner()
        // Close is not reentrant; a second call while closing throws instead of waiting.
        if (state.value.closing) error("正在结束咨询，请稍候")
        // Invalidates any refresh already in flight so it cannot overwrite the closing or closed
        // state.
        refreshGeneration += 1
        mutableState.value = state.value.copy(closing = true)
        try {
            clearTyping()
            val response = ims.close(target, expected.conversationId, expected.roundId)
            mutableState.value = state.value.copy(
                owned = true,
                status = response.text("status"),
                queuePosition = 0,
                waitingSeconds = 0,
                peerReadSeq = response["peer_read_seq"]?.jsonPrimitive?.longOrNull ?: state.value.peerReadSeq,
                closing = false,
            )
            clearTyping()
        } catch (error: Throwable) {
            mutableState.value = state.value.copy(closing = false)
            throw error
        }
        mutableState.value = state.value.copy(closing = false)
    }

    private fun requireInputAllowed() {
        check(!state.value.closing && state.value.status != "closed") {
            if (state.value.closing) "正在结束咨询，请稍候" else "本次接待已结束，请重新咨询后发送"
        }
    }

    suspend fun reopen() {
        // With no known round an empty round id is sent; refresh then rebuilds the state from the
        // server.
        ims.reopen(target, state.value.roundId.orEmpty())
        refresh()
    }

    private var evaluationRound: Pair<String?, String>? = null

    fun selectEvaluationRound() {
        // Fails when no namespace is present, so a selected round always carries a non-null owner.
        evaluationRound = (ims.pendingNamespace() ?: error("客服尚未登录")) to state.value.roundId.orEmpty()
    }

    suspend fun evaluate(score: Int, comment: String) {
        // Without a prior selection, the current namespace and round are used, so the check below
        // passes.
        val selected = evaluationRound ?: (ims.pendingNamespace() to state.value.roundId.orEmpty())
        check(selected.first == ims.pendingNamespace()) { "客服账号已变化，请重新选择评价" }
        ims.evaluate(target, score, comment, selected.second)
        evaluationRound = null
    }

    suspend fun sendOrder(number: String) {
        bindPendingOwner()
        requireInputAllowed()
        // Accepts 1 to 64 characters that are not all whitespace.
        require(number.isNotBlank() && number.length <= 64) { "请输入有效订单号" }
        val pending = pendingOrder ?: (
            "order-${currentTimeMillis()}-${Random.nextULong()}" to number
        ).also { pendingOrder = it }
        check(pending.second == number) { "请先重试上次订单卡片" }
        ims.sendCustom(
            target = target,
            customType = "order",
            payload = mapOf("order_id" to pending.second),
            senderName = "",
            clientMessageId = pending.first,
        )
        pendingOrder = null
    }

    suspend fun sendVoice(audio: RecordedAudio) {
        bindPendingOwner()
        requireInputAllowed()
        // Only one voice message can be pending; a new recording is refused until retryVoice
        // succeeds.
        check(pendingVoice == null) { "请先重试上次语音" }
        pendingVoice = "voice-${currentTimeMillis()}-${Random.nextULong()}" to audio
        retryVoice()
    }

    suspend fun retryVoice() {
        bindPendingOwner()
        requireInputAllowed()
        // Does nothing when no voice is pending, for example after a namespace change cleared it.
        val pending = pendingVoice ?: return
        val (requestNo, audio) = pending
        ims.voice(
            target = target,
            file = ImMediaFile(
                bytes = audio.bytes,
                fileName = audio.fileName,
                mimeType = audio.mimeType,
                durationSeconds = (audio.durationMillis / 1000).toInt().coerceAtLeast(1),
            ),
            clientMessageId = requestNo,
        )
        pendingVoice = null
    }
}
