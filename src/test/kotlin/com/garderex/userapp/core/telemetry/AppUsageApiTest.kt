package com.garderex.userapp.core.telemetry

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.TokenProvider
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.configureHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Through the app's own HTTP client, the usage API sends only the token the tracker hands it
 * (never the app's auth header) and turns the envelope codes into the exceptions the tracker's
 * batching reacts to (400 drops the group, session expiry stops the token).
 *
 * Robolectric, not plain JUnit: the client's request ids (kotlin.random) and coroutine stack-trace
 * recovery load android.os.Build, which fails outside the sandbox and then breaks the Robolectric
 * tests run after it in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // until UserApp is in the build
class AppUsageApiTest {

    private val requests = mutableListOf<HttpRequestData>()
    private var notified = 0

    private fun api(body: String): AppUsageApi {
        val engine = MockEngine { request ->
            requests += request
            respond(body, headers = headersOf(HttpHeaders.ContentType, "application/json"))
        }
        val client = configureHttpClient(
            HttpClient(engine),
            tokenProvider = object : TokenProvider { override fun accessToken() = "app-token" },
            sessionExpiredNotifier = object : SessionExpiredNotifier { override suspend fun onSessionExpired() { notified++ } },
            appApiVersion = "test",
        )
        return AppUsageApi(client)
    }

    @Test
    fun reportPostsTheRowsAsOneBatchWithTheCallersTokenOnly() = runBlocking {
        val rows = listOf(
            UsageSegment("u1", "f1", contextId = "ctx", startedAtMs = 1, lastActiveAtMs = 2, durationMs = 1),
            UsageSegment("u2", "f1", contextId = "ctx", startedAtMs = 3, lastActiveAtMs = 9, durationMs = 6, isFinal = true),
        )
        api("""{"code":200,"message":"ok","data":null}""").report("http://127.0.0.1:18081/", rows, "usage-token")

        val request = requests.single()
        assertEquals("http://127.0.0.1:18081/app-usage/batch", request.url.toString())
        assertEquals(listOf("usage-token"), request.headers.getAll("Authori-zation"))
        assertEquals(rows, appJson.decodeFromString(UsageBatch.serializer(), (request.body as TextContent).text).segments)
    }

    @Test
    fun rejectedBatchAndExpiredSessionBecomeTheTrackersExceptions() = runBlocking {
        try {
            api("""{"code":400,"message":"bad rows","data":null}""").report("http://127.0.0.1:18081/", emptyList(), null)
            fail("400 must throw")
        } catch (e: ApiBusinessException) {
            assertEquals(400, e.code)
        }
        assertTrue(requests.single().headers.getAll("Authori-zation").isNullOrEmpty())

        try {
            api("""{"code":401,"message":"expired","data":null}""")
                .context("http://127.0.0.1:18081/", UsageDevice("install-1", "android"), "usage-token")
            fail("401 must throw")
        } catch (e: SessionExpiredException) {
            assertEquals(401, e.code)
        }
        // The usage calls skip the app's auth, so their expiry does not log the user out.
        assertEquals(0, notified)
    }
}
