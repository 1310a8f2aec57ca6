/*
 * Tests ImsImClient's outbox of unconfirmed sends, its recall handling and the round rules on
 * ImsPendingRequest against the stub server's IMS routes. Requests go through a real HTTP client
 * with a small plugin. Its two flags simulate a dead network before a request, and a lost answer
 * after the server has already stored the message. Pending sends land in an in-memory
 * ImsOutboxStore that the tests read and seed. The client's dispatcher discards its tasks, so
 * delivery happens only when a test calls sendText, recoverPending, recoverMessage or synchronize.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.stubserver.StubServer
import com.garderex.stubserver.ims
import com.garderex.userapp.core.im.ImEvent
import com.garderex.userapp.core.im.ImMessageDiscardedException
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImSendUnconfirmedException
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.network.createPlatformHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.http.HttpMethod
import java.io.IOException
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The IMS outbox, recall and round rules through ImsImClient against the stub server's IMS routes. */
class ImsOutboxTest {
    /**
     * When true, every request fails with an IOException before it is sent, so the server never
     * sees it.
     */
    private var offline = false
    /**
     * When true, a POST whose path ends in /messages reaches the server and is stored there, but
     * the client gets an IOException in place of the answer.
     */
    private var loseAnswers = false
    /**
     * Serves as the client's outbox. Tests read rows to see what is still unconfirmed, and add
     * rows to stand for requests left over from before.
     */
    private val store = MemoryStore()
    private val http = createPlatformHttpClient(false).config {
        install(WebSockets)
        install(createClientPlugin("network") {
            onRequest { _, _ -> if (offline) throw IOException("offline") }
            // The server stores the message, but its answer never arrives.
            onResponse { response ->
                val request = response.call.request
                if (loseAnswers && request.method == HttpMethod.Post && request.url.encodedPath.endsWith("/messages")) {
                    throw IOException("answer lost")
                }
            }
        })
    }
    /**
     * Opens a stub-server session for seed user 1 when the test instance is built. This works
     * because the companion's BeforeClass has already started the server.
     */
    private val token = StubServer.state.let { it.openSession(it.user(1)!!).token }
    private val api = ImsApi({ "http://127.0.0.1:${StubServer.BUSINESS_PORT}" }, { token }, "kmp_android", http)

    // Never runs the client's background loops, so each step here is the only delivery attempt.
    private val client = ImsImClient(api, store, object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = Unit
    })

    private fun connect(): Unit = runBlocking { client.connect(ImUser("local-1", "1", "张三", null, null)) }

    /**
     * Reads back what the server stored for user 1's customer-service conversation with the given
     * team; single fails unless exactly one conversation matches. Each text is a JSON string whose
     * toString keeps the quotes, which trim removes: "hello" becomes hello.
     */
    private fun serverTexts(team: String) = ims.conversations.values
        .single { it.scene == "cs" && it.ownerUserId == 1L && it.teamId.toString() == team }
        .messages.filter { it.type == "text" }.map { it.content["text"].toString().trim('"') }

    @Test
    fun offlineSendWaitsForRecoveryAndALostAnswerIsConfirmedNotResent() = runBlocking {
        connect()
        val target = ImTarget("presale", ImScene.CUSTOMER_SERVICE, "售前客服")
        assertEquals("hello", client.sendText(target, "hello", "张三").text)

        offline = true
        // With the network down, the send is kept in the outbox and reported as unconfirmed.
        assertTrue(runCatching { client.sendText(target, "second", "张三") }.exceptionOrNull() is ImSendUnconfirmedException)
        assertEquals(1, client.recoveryState.value.pending)
        // Nothing queues behind an unconfirmed message of the same round.
        assertTrue(runCatching { client.sendText(target, "third", "张三") }.exceptionOrNull() is ImSendUnconfirmedException)
        assertEquals(1, store.rows.size)

        offline = false
        // Back online, the one stored row is sent, so the server holds second but never third.
        client.recoverPending()
        assertEquals(0, client.recoveryState.value.pending)
        assertEquals(listOf("hello", "second"), serverTexts("1"))

        loseAnswers = true
        // The server keeps fourth while the client sees a failure, which leaves one row in the
        // store under its request id.
        assertTrue(runCatching { client.sendText(target, "fourth", "张三") }.exceptionOrNull() is ImSendUnconfirmedException)
        loseAnswers = false
        // Recovering by that request id confirms the stored message without sending it again: the
        // server has fourth exactly once, and the row is removed.
        val recovered = client.recoverMessage(target, store.rows.single().requestId)
        assertEquals("fourth", recovered?.text)
        assertEquals(listOf("hello", "second", "fourth"), serverTexts("1"))
        assertTrue(store.rows.isEmpty())
    }

    @Test
    fun aCustomerServiceRequestWithoutRoundIsDroppedAndReported() = runBlocking {
        connect()
        val namespace = checkNotNull(client.pendingNamespace())
        val conversationId = ims.conversations.values.firstOrNull { it.scene == "cs" && it.ownerUserId == 1L }?.id?.toString() ?: "1"
        // A leftover presale request whose body has no round_id, written straight into the store.
        store.rows += ImsPendingRequest(namespace, "old-1", conversationId, "presale", "messages", """{"client_msg_id":"old-1","text":"x"}""")
        // Started undispatched, so the collector is already subscribed when recoverPending emits.
        // withTimeout fails the test after five seconds if no event with discarded ids arrives.
        val discarded = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(5_000) { client.events.first { it is ImEvent.MessagesChanged && it.discardedClientMessageIds.isNotEmpty() } }
        }
        client.recoverPending()
        assertEquals(setOf("old-1"), (discarded.await() as ImEvent.MessagesChanged).discardedClientMessageIds)
        assertTrue(store.rows.isEmpty())
        val target = ImTarget("presale", ImScene.CUSTOMER_SERVICE, "售前客服")
        // Once dropped, the message cannot be recovered by its id and is reported as discarded.
        assertTrue(runCatching { client.recoverMessage(target, "old-1") }.exceptionOrNull() is ImMessageDiscardedException)
    }

    @Test
    fun aRecalledMessageIsReplacedOnce() = runBlocking {
        connect()
        val target = ImTarget("aftersale", ImScene.CUSTOMER_SERVICE, "售后客服")
        val sent = client.sendText(target, "to recall", "张三")
        val received = mutableListOf<ImEvent.MessageReceived>()
        val collector = launch(Dispatchers.Unconfined) {
            client.events.collect { if (it is ImEvent.MessageReceived && it.message.recalled) received += it }
        }
        // Marks the sent message as recalled on the server side only; the client learns of it
        // through synchronize.
        ims.conversations.values.flatMap { it.messages }.single { it.id.toString() == sent.messageId }.recalledAt = Instant.now()
        client.synchronize()
        // A second synchronize must not report the same recall again, since the assertion below
        // expects exactly one event.
        client.synchronize()
        delay(200)
        collector.cancelAndJoin()
        assertEquals(listOf(sent.messageId), received.map { it.message.messageId })
        assertEquals("客服撤回了一条消息", received.single().message.text)
    }

    @Test
    fun aSuccessWithNullDataGivesAnEmptyObject() = runBlocking {
        // The mock answers the token exchange on /auth/user/exchange with a session, and every
        // other path with data null. The address given to ImsApi is never contacted.
        val mock = HttpClient(MockEngine { request ->
            val data = if (request.url.encodedPath == "/auth/user/exchange") {
                """{"subject_id":"1","access_token":"a","expires_at":"2099-01-01T00:00:00Z"}"""
            } else "null"
            respond("""{"code":0,"data":$data}""")
        })
        val nullData = ImsApi({ "http://127.0.0.1:1" }, { token }, "kmp_android", mock)
        nullData.bind(ImUser("local-1", "1", "张三", null, null))
        // A success envelope whose data is null comes back from put as an empty JSON object.
        assertEquals(buildJsonObject {}, nullData.put("/conversations/1/read", buildJsonObject { put("seq", "1") }))
    }

    @Test
    fun roundsSeparateDeliveryLanesAndOnlyTheBareProbeIsControl() {
        fun request(id: String, body: String, conversation: String = "c1", target: String = "presale") =
            ImsPendingRequest("ns", id, conversation, target, "messages", body)
        val round5 = request("a", """{"client_msg_id":"a","text":"x","round_id":"5"}""")
        val round6 = request("b", """{"client_msg_id":"b","text":"y","round_id":"6"}""")
        val noRound = request("c", """{"client_msg_id":"c","text":"z"}""")
        // Different round ids keep two requests apart. A request with no round shares the lane of
        // a round-5 request. The same body in another conversation does not share it.
        assertFalse(round5.sharesDeliveryLane(round6))
        assertTrue(round5.sharesDeliveryLane(noRound))
        assertFalse(round5.sharesDeliveryLane(request("d", round5.body, conversation = "c2")))
        // The presale request with no round needs a round bound; the same body for a private:
        // target does not.
        assertTrue(noRound.needsRoundBinding())
        assertFalse(request("e", noRound.body, target = "private:local-2").needsRoundBinding())
        // Leading zeros and values past an unsigned 64-bit number are no round.
        assertNull(Json.parseToJsonElement("""{"round_id":"007"}""").jsonObject.roundId())
        assertNull(Json.parseToJsonElement("""{"round_id":"18446744073709551616"}""").jsonObject.roundId())
        assertEquals("18446744073709551615", Json.parseToJsonElement("""{"round_id":"18446744073709551615"}""").jsonObject.roundId())

        val marker = "@@SB_CS_PLATFORM_V1@@{\"platform\":\"kmp_app\"}"
        val probe = buildJsonObject { put("client_msg_id", "p"); put("text", marker); put("round_id", "5") }.toString()
        // Here the probe is recognised under request id p, which matches the body's client_msg_id,
        // with a presale target. The same body under id q, or with a group: target, is not a
        // probe.
        assertTrue(request("p", probe).isPlatformProbe())
        assertFalse(request("q", probe).isPlatformProbe())
        assertFalse(request("p", probe, target = "group:G1").isPlatformProbe())
    }

    /**
     * enqueue returns the row already stored under the same namespace and request id, or else
     * appends the new one and returns it, so enqueueing twice keeps one row. Every access holds
     * the lock on rows.
     */
    private class MemoryStore : ImsOutboxStore {
        val rows = mutableListOf<ImsPendingRequest>()
        override suspend fun enqueue(request: ImsPendingRequest) = synchronized(rows) {
            rows.firstOrNull { it.namespace == request.namespace && it.requestId == request.requestId } ?: request.also { rows += it }
        }
        override suspend fun remove(namespace: String, requestId: String) {
            synchronized(rows) { rows.removeAll { it.namespace == namespace && it.requestId == requestId } }
        }
        override suspend fun pending(namespace: String) = synchronized(rows) { rows.filter { it.namespace == namespace } }
        override suspend fun updateBody(namespace: String, requestId: String, body: String) {
            synchronized(rows) { rows.replaceAll { if (it.namespace == namespace && it.requestId == requestId) it.copy(body = body) else it } }
        }
    }

    companion object {
        /**
         * One stub server serves the whole class, started before any test instance builds its
         * token and HTTP client.
         */
        @BeforeClass @JvmStatic fun start() { StubServer.start() }
        @AfterClass @JvmStatic fun stop() { StubServer.stop() }
    }
}
