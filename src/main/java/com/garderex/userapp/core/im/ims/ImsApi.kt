/*
 * Talks to an IMS chat backend for one bound app user. bind records the user and endpoint. token
 * trades the app's raw access token for a short-lived IMS token held in memory. request, get, post
 * and put send authenticated JSON or byte bodies, and unwrap reduces each reply to its data
 * object. Each call captures revision and, after the round trip, ensureCurrent throws
 * CancellationException if clear or bind ran, the app token changed or the base URL moved, so
 * replies from an old session are dropped. bind must come before the other calls.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImUser
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.createPlatformHttpClient
import com.garderex.userapp.core.util.currentTimeMillis
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.ParametersBuilder
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.encodedPath
import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ImsApi(
    private val baseUrlProvider: () -> String,
    private val accessTokenProvider: () -> String?,
    val channel: String,
    internal val http: HttpClient = createPlatformHttpClient(false).config {
        /**
         * Redirects are not followed, so every request reaches only the bound endpoint.
         */
        followRedirects = false
        install(WebSockets)
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 10_000
        }
    },
) {
    // Serialises token exchanges so concurrent requests share one exchange instead of racing.
    private val authentication = Mutex()
    // access and expires cache the IMS token and its expiry in epoch milliseconds; source is the
    // raw app token they were exchanged from.
    private var access = ""
    private var expires = 0L
    private var source = ""
    private var user: ImUser? = null
    private var endpoint = ""
    // Bumped by clear, and so by bind, letting in-flight calls detect that the session was
    // replaced.
    private var revision = 0L

    fun bind(value: ImUser) {
        clear()
        user = value
        // Trailing slashes are stripped so paths such as "/auth/user/exchange" join with exactly
        // one slash.
        endpoint = baseUrlProvider().trimEnd('/')
        val root = Url(endpoint)
        // Plain HTTP is accepted only for the listed local hosts; any other non-HTTPS URL throws
        // IllegalArgumentException.
        require(root.protocol == URLProtocol.HTTPS || root.host in setOf("", "localhost", "127.0.0.1", "10.0.2.2")) {
            "IMS 必须使用 HTTPS 或本机测试地址"
        }
    }

    fun clear() {
        revision++
        access = ""; expires = 0; source = ""; user = null; endpoint = ""
    }

    // Builds a storage key from endpoint, channel and owner id, so data from different
    // environments or users never shares a key.
    fun storageNamespace(): String {
        val current = user ?: throw CancellationException("")
        if (baseUrlProvider().trimEnd('/') != endpoint) throw CancellationException("客服环境已变化")
        return buildJsonObject {
            put("endpoint", endpoint)
            put("channel", channel)
            put("owner", current.id)
        }.toString()
    }

    private fun ensureCurrent(captured: Long, raw: String) {
        if (captured != revision ||
            accessTokenProvider() != raw ||
            baseUrlProvider().trimEnd('/') != endpoint
        ) throw CancellationException("客服会话已变化")
    }

    private suspend fun token(): String = authentication.withLock {
        // Without a non-blank app token or a bound user, this throws IllegalStateException before
        // any network call.
        val raw = accessTokenProvider() ?: ""; if (raw.isBlank() || user == null) error("")
        val captured = revision
        ensureCurrent(captured, raw)
        // Reuse the cached access token while it stays valid for at least another 30 seconds.
        if (raw == source && access.isNotBlank() && expires > currentTimeMillis() + 30_000) return@withLock access
        val response = http.post("$endpoint/auth/user/exchange") {
            header("X-IMS-Client-Id", "")
            header("X-IMS-Channel", channel)
            header(HttpHeaders.Authorization, raw)
        }
        val body = unwrap(response.status.value, response.bodyAsText())
        // Re-checked after the suspension point, because clear or a token change may have happened
        // while waiting.
        ensureCurrent(captured, raw)
        // This check runs before the cache fields are written, so a mismatched identity leaves the
        // old cache untouched.
        check(body["subject_id"]?.jsonPrimitive?.content == user?.rawUserId) { "客服身份与当前账号不一致" }
        source = raw
        access = body.text("access_token")
        // expires_at must be an ISO-8601 instant; a parse failure throws and leaves access already
        // set but expires unchanged.
        expires = Instant.parse(body.text("expires_at")).toEpochMilliseconds()
        access
    }

    suspend fun request(
        method: HttpMethod,
        path: String,
        body: JsonObject? = null,
        params: Map<String, String> = emptyMap(),
        bytes: ByteArray? = null,
        mime: String? = null,
    ): JsonObject {
        // The cached source is captured now so a later change of the app token invalidates this
        // response.
        val auth = token(); val captured = revision; val source = source
        val response = http.request("$endpoint$path") {
            this.method = method
            header("X-IMS-Client-Id", ""); header("X-IMS-Channel", channel)
            bearerAuth(auth)
            params.forEach { (k, v) -> parameter(k, v) }
            // Raw bytes take precedence over a JSON body, and they require mime to be non-null.
            if (bytes != null) { contentType(ContentType.parse(requireNotNull(mime))); setBody(bytes) }
            else body?.let { contentType(ContentType.Application.Json); setBody(it.toString()) }
        }
        ensureCurrent(captured, source)
        // A 401 drops the cached token so the next call re-exchanges; unwrap still throws for this
        // response, because 401 is outside 2xx.
        if (response.status.value == 401) {
            access = ""; expires = 0
        }
        return unwrap(response.status.value, response.bodyAsText())
    }

    suspend fun get(path: String, params: Map<String, String> = emptyMap()) =
        request(HttpMethod.Get, path, params = params)

    // Uses the raw app token directly, without the exchange, and returns the teams array, or an
    // empty list if it is absent.
    suspend fun routing(): List<JsonObject> {
        val raw = accessTokenProvider() ?: ""; val captured = revision
        if (raw.isBlank() || user == null) error("")
        val response = http.post("$endpoint/auth/user/routing") {
            header("X-IMS-Client-Id", ""); header("X-IMS-Channel", channel)
            header(HttpHeaders.Authorization, raw)
        }
        // Unlike token, staleness is checked before unwrap, so a changed session wins over a
        // server error.
        ensureCurrent(captured, raw)
        val body = unwrap(response.status.value, response.bodyAsText())
        check(body.text("subject_id") == user?.rawUserId) { "客服路由身份与当前账号不一致" }
        return (body["teams"] as? JsonArray)?.map(JsonElement::jsonObject) ?: emptyList()
    }

    suspend fun post(path: String, body: JsonObject = buildJsonObject {}) =
        request(HttpMethod.Post, path, body = body)

    suspend fun put(path: String, body: JsonObject) =
        request(HttpMethod.Put, path, body = body)

    suspend fun socketURL(): String {
        // The ticket comes from an authenticated POST, so this goes through token and the same
        // staleness checks.
        val ticket = post("/ws/ticket").text("ticket")
        val url = URLBuilder(endpoint + "").apply {
            protocol = if (protocol == URLProtocol.HTTPS) URLProtocol.WSS else URLProtocol.WS
            parameters.append("ticket", ticket); parameters.append("channel", channel)
        }
        return url.buildString()
    }

    fun mediaURL(path: String): String = URLBuilder(endpoint).apply {
        // The path replaces any path in the endpoint rather than appending to it.
        encodedPath = path.substringBefore('?')
        encodedParameters = ParametersBuilder().apply {
            // Example: "a=1&b&c=2" yields a=1 and c=2, because pieces without '=' are dropped.
            // Values keep their existing encoding.
            path.substringAfter('?', "").split('&').filter { it.contains('=') }
                .forEach { append(it.substringBefore('='), it.substringAfter('=')) }
        }
    }.buildString()

    private fun unwrap(status: Int, raw: String): JsonObject {
        val json = appJson.parseToJsonElement(raw).jsonObject
        // Success needs both a 2xx status and a body code of 0. A missing or null data field
        // yields an empty object.
        if (status in 200..299 && json["code"]?.jsonPrimitive?.intOrNull == 0)
            return json["data"]?.takeUnless { it is JsonNull }?.jsonObject ?: buildJsonObject {}
        // The message falls back from message to msg to the status number.
        throw ImsApiException(status, json.text("error_code"), json.text("message").ifBlank { json.text("msg").ifBlank { "$status" } })
    }
}

/*
 * Lenient JSON readers that return empty values for missing or wrongly typed fields instead of
 * throwing.
 */

/**
 * A missing or non-array items field gives an empty list.
 */
fun JsonObject.items(): List<JsonObject> =
    (this["items"] as? JsonArray)?.map(JsonElement::jsonObject) ?: emptyList()

/**
 * An absent key, a non-primitive value or a JSON null gives "".
 */
fun JsonObject.text(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
