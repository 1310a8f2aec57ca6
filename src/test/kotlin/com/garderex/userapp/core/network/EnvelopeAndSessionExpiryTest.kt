/*
 * Runs the app's createHttpClient against an embedded local server that answers fixed JSON
 * envelopes. It checks how unwrapEnvelope, safeApiCall and the session-expiry path treat each
 * reply. The client reads the token field on every request and counts session-expired
 * notifications in notified. Each test can therefore change the token and see whether a reply
 * ended the session. The companion starts the server on a free port and points ApiConfig's custom
 * domain at it before any test instance builds its client.
 */
package com.garderex.userapp.core.network

import io.ktor.client.request.get
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test

/** Business envelopes and session expiry through the app's own client (createHttpClient) against a local server. */
class EnvelopeAndSessionExpiryTest {
    private var token: String? = "t1"
    private var notified = 0
    private val client = createHttpClient(
        tokenStore = object : TokenProvider { override fun accessToken() = token },
        sessionExpiredHandler = object : SessionExpiredNotifier { override suspend fun onSessionExpired() { notified++ } },
        appApiVersion = "test",
    )

    /**
     * Takes a bare path. The routes live under /api/front/, so the client resolves it there on the
     * custom domain.
     */
    private suspend fun data(path: String): String = client.get(path).unwrapEnvelope<String>()

    @Test
    fun successCodesUnwrapData() = runBlocking {
        assertEquals("a", data("ok200"))
        assertEquals("b", data("ok20000"))
    }

    @Test
    fun successWithoutDataAndOtherCodesAreBusinessErrors() = runBlocking {
        val empty = runCatching { data("empty") }.exceptionOrNull()
        // A success code with null data still raises ApiBusinessException, and the exception keeps
        // that code.
        assertTrue(empty is ApiBusinessException && empty.code == 200)
        val failed = runCatching { data("fail") }.exceptionOrNull() as ApiBusinessException
        assertEquals(500123, failed.code)
        assertEquals("库存不足", failed.message)
        // safeApiCall turns the same exception into an Error with the body's code and message.
        assertEquals(ApiResult.Error(500123, "库存不足"), safeApiCall { data("fail") })
        assertEquals(0, notified)
    }

    @Test
    fun expiredCodesNotifyOnlyWhileTheRequestTokenIsCurrent() = runBlocking {
        for (path in listOf("expired410001", "expired401")) {
            try {
                data(path)
                fail("$path should expire the session")
            } catch (expected: SessionExpiredException) {
            }
        }
        // Body codes 410001 and 401 each threw and each notified once.
        assertEquals(2, notified)
        // The HTTP 401 status itself ends the session too.
        assertTrue(runCatching { client.get("http401") }.exceptionOrNull() is SessionExpiredException)
        assertEquals(3, notified)
        // A reply to a replaced token must not end the newer session.
        token = "t2"
        val stale = object : TokenProvider { override fun accessToken() = "t2" }
        TokenBoundSessionExpiredNotifier("t1", stale, object : SessionExpiredNotifier {
            override suspend fun onSessionExpired() { notified++ }
        }, "/x").onSessionExpired()
        assertEquals(3, notified)
        // safeApiCall maps an expiry to Error 401 with the app's own message, even though the body
        // carried code 410000 and message x.
        assertEquals(ApiResult.Error(401, "登录状态已失效，请重新登录"), safeApiCall { data("expired410000") })
    }

    @Test
    fun withoutTokenExpiryThrowsButNotifiesNoOne() = runBlocking {
        token = null
        assertTrue(runCatching { data("expired410002") }.exceptionOrNull() is SessionExpiredException)
        assertEquals(0, notified)
    }

    companion object {
        private lateinit var server: EmbeddedServer<*, *>

        @BeforeClass @JvmStatic
        fun start() {
            // Port 0 lets the system pick a free port, which resolvedConnectors then reports.
            server = embeddedServer(CIO, port = 0) {
                routing {
                    fun envelope(path: String, body: String, status: HttpStatusCode = HttpStatusCode.OK) =
                        get("/api/front/$path") { call.respondText(body, ContentType.Application.Json, status) }
                    envelope("ok200", """{"code":200,"data":"a"}""")
                    envelope("ok20000", """{"code":20000,"message":null,"data":"b"}""")
                    envelope("empty", """{"code":200,"data":null}""")
                    envelope("fail", """{"code":500123,"message":"库存不足"}""")
                    for (code in listOf(401, 410000, 410001, 410002)) envelope("expired$code", """{"code":$code,"message":"x"}""")
                    envelope("http401", """{"code":401}""", HttpStatusCode.Unauthorized)
                }
            }.start()
            val port = runBlocking { server.engine.resolvedConnectors().first().port }
            // check fails the class setup if the custom domain is not accepted.
            check(ApiConfig.setCustomDomain("http://127.0.0.1:$port"))
        }

        @AfterClass @JvmStatic
        fun stop() {
            ApiConfig.setCustomDomain("")
            server.stop(0, 0)
        }
    }
}
