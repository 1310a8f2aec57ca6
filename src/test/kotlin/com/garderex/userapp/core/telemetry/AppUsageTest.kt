package com.garderex.userapp.core.telemetry

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.TokenProvider
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.configureHttpClient
import com.garderex.userapp.core.platform.AndroidImagePickerBridge
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.privacy.PrivacyConsentStore
import com.garderex.userapp.core.storage.AndroidKeyValueStorage
import com.garderex.userapp.data.remote.dto.WeChatLoginResult
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.repository.AuthRepository
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Foreground time is queued and uploaded only with privacy consent; the usage API sends only the
 * token the tracker hands it (never the app's auth header), and an expired session on it stops the
 * tracker's token without logging the user out.
 *
 * Robolectric, not plain JUnit: the client's request ids (kotlin.random) and coroutine stack-trace
 * recovery load android.os.Build, which fails outside the sandbox and then breaks the Robolectric
 * tests run after it in the same JVM.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class) // until UserApp is in the build
class AppUsageTest {

    private val requests = java.util.concurrent.CopyOnWriteArrayList<HttpRequestData>()
    private var notified = 0

    private fun api(vararg bodies: Pair<String, String>): AppUsageApi {
        val engine = MockEngine { request ->
            requests += request
            val body = bodies.first { request.url.encodedPath.endsWith(it.first) }.second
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

    private fun api(body: String) = api("" to body)

    private class SignedIn(session: Session) : AuthRepository {
        private val flow = MutableStateFlow<Session?>(session)
        override fun observeSession() = flow
        override suspend fun login(account: String, password: String): ApiResult<Session> = error("unused")
        override suspend fun loginWechat(code: String, inviteCode: String?): ApiResult<WeChatLoginResult> = error("unused")
        override suspend fun loginMobile(phone: String, captcha: String, inviteCode: String?): ApiResult<Session> = error("unused")
        override suspend fun bindWechatPhone(key: String, phone: String, captcha: String): ApiResult<Session> = error("unused")
        override suspend fun sendCode(phone: String): ApiResult<Unit> = error("unused")
        override suspend fun register(phone: String, captcha: String, password: String, spread: String?): ApiResult<Unit> = error("unused")
        override suspend fun logout() = error("unused")
    }

    /** Runs the main looper (the tracker's collectors) until [done], while the client works on IO. */
    private fun idleUntil(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun batches(): List<List<UsageSegment>> = requests.filter { it.url.encodedPath.endsWith("app-usage/batch") }
        .map { appJson.decodeFromString(UsageBatch.serializer(), (it.body as TextContent).text).segments }

    @Test
    fun foregroundTimeIsQueuedAndSentOnlyAfterConsent() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        AndroidImagePickerBridge.setAppContext(context)
        ApiConfig.selectEnvironment(ApiEnvironment.GO_USB)
        val storage = AndroidKeyValueStorage(context, "usage-test")
        val tracker = AppUsageTracker(
            api("app-usage/context" to """{"code":200,"message":"ok","data":{"contextId":"ctx-1"}}""", "app-usage/batch" to """{"code":200,"message":"ok","data":null}"""),
            storage,
            SignedIn(Session("user-token", 7, "n", "p")),
        )
        AppLifecycle.markForeground()
        tracker.start()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // Without consent nothing is kept or sent.
        assertNull(storage.getString("app_usage_pending_v1"))
        assertTrue(requests.isEmpty())

        PrivacyConsentStore(storage).accept()
        AppLifecycle.markBackground()
        shadowOf(Looper.getMainLooper()).idle()
        AppLifecycle.markForeground()
        // The new foreground segment is queued at once and sent under the context id the server gave.
        idleUntil { batches().size == 1 && storage.getString("app_usage_pending_v1")?.contains("usageId") == false }
        val opened = batches().single().single()
        assertEquals("ctx-1", opened.contextId)
        assertEquals(false, opened.isFinal)
        assertTrue(requests.all { it.headers.getAll("Authori-zation") == listOf("user-token") })
        assertEquals(1, requests.count { it.url.encodedPath.endsWith("app-usage/context") })

        // Leaving the foreground sends the same segment once more, closed; the context id is cached.
        AppLifecycle.markBackground()
        idleUntil { batches().size == 2 }
        val closed = batches()[1].single()
        assertEquals(opened.usageId, closed.usageId)
        assertEquals(true, closed.isFinal)
        assertEquals(opened.revision + 1, closed.revision)
        assertEquals(1, requests.count { it.url.encodedPath.endsWith("app-usage/context") })
        tracker.stop()
    }

    @Test
    fun expiredSessionOnContextThrowsWithoutLoggingOut() = runBlocking {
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
