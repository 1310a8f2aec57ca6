/*
 * Builds configured Ktor HTTP clients for the app's business API, plus a bare WebSocket client.
 * Each request gets the base URL, app headers and a request ID, then passes the server-revision
 * guard, timing, retry, response validation and the auth header plugin. Plugins pass data to each
 * other through request attributes: the start time feeds both telemetry and the network-failure
 * handler, and the per-request session notifier set by the auth plugin is read back when a
 * response is validated. Callers opt out of auth behaviour by calling skipAuth, omitAppAuthHeader
 * or preserveHttpUnauthorizedResponse on the request builder before sending. Shared global state
 * is read from ApiConfig and written to NetworkStatus.
 */
package com.garderex.userapp.core.network

import com.garderex.userapp.core.platform.appVersionName
import com.garderex.userapp.core.telemetry.PerformanceDiagnostics
import com.garderex.userapp.core.telemetry.TelemetryClient
import com.garderex.userapp.core.util.AppLog

import io.ktor.client.HttpClient
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.AttributeKey

import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException

import kotlin.random.Random

import kotlinx.serialization.json.Json

const val AUTH_HEADER_NAME = "Authori-zation"
const val REQUEST_ID_HEADER_NAME = "X-Request-Id"
const val APP_API_VERSION_HEADER_KEY = "X-App-Api-Version"

/**
 * Parsing tolerates unknown keys and lenient syntax, and coerceInputValues lets a default replace
 * a null or unknown value for a non-nullable field. Encoding writes default-valued fields and
 * indents the output.
 */
val appJson = Json {
    prettyPrint = true
    isLenient = true
    ignoreUnknownKeys = true
    encodeDefaults = true
    coerceInputValues = true
}

/** [appJson] under the names its other callers use (their JVM names differ from appJson's getter). */
@get:JvmName("appJsonAlias")
val AppJson: Json get() = appJson

@JvmName("appJsonOf")
fun getAppJson(): Json = appJson

/**
 * Holds ApiConfig.businessServerRevision as it was when the request started, so the response can
 * be checked against the revision in force when it arrives.
 */
private val BusinessServerRevisionKey = AttributeKey<Long>("BusinessServerRevision")

// Cancels requests while the business server is being switched and drops responses
// that belong to a server revision other than the current one.
private val BusinessServerGuard = createClientPlugin("BusinessServerGuard") {
    // Throwing here stops the request before it is sent, so nothing reaches either server while a
    // switch is in progress.
    onRequest { request, _ ->
        if (ApiConfig.switchingBusinessServer) throw CancellationException("Server switching")
        request.attributes.put(BusinessServerRevisionKey, ApiConfig.businessServerRevision)
    }
    onResponse { response ->
        val requestRevision = response.call.request.attributes.getOrNull(BusinessServerRevisionKey)
        val currentRevision = ApiConfig.businessServerRevision
        // A missing revision also counts as stale. For example, a request tagged with revision 3
        // whose response arrives after the revision becomes 4 is cancelled instead of returned.
        if (requestRevision == null || requestRevision != currentRevision) {
            throw CancellationException("Discard response from previous server")
        }
    }
}

val RequestIdPlugin = createClientPlugin("RequestIdPlugin") {
    onRequest { request, _ ->
        if (request.headers[REQUEST_ID_HEADER_NAME].isNullOrBlank()) {
            request.headers.set(REQUEST_ID_HEADER_NAME, generateRequestId())
        }
    }
}

/**
 * Also read by the response-exception handler in configureHttpClient to time failed requests.
 */
internal val RequestStartedAtKey = AttributeKey<Long>("RequestStartedAt")

@Suppress("DEPRECATION")
val NetworkTelemetryPlugin = createClientPlugin(
    "NetworkTelemetryPlugin",
    ::NetworkTelemetryConfig,
) {
    // When telemetry is null, only PerformanceDiagnostics receives the timing.
    val telemetry = pluginConfig.telemetry

    onRequest { request, _ ->
        request.attributes.put(RequestStartedAtKey, com.garderex.userapp.core.util.currentTimeMillis())
        val url = request.url.build()
        // Only image-upload requests are logged, with method, scheme, host, port and path but no
        // query or body.
        if (url.encodedPath.endsWith("/user/upload/image")) {
            AppLog.d(
                "UploadDispatch",
                "${request.method.value} ${url.protocol.name}://${url.host}:${url.port}${url.encodedPath}",
            )
        }
    }

    onResponse { response ->
        val request = response.call.request
        // A response whose request carries no start time is not timed at all.
        val startedAt = request.attributes.getOrNull(RequestStartedAtKey) ?: return@onResponse
        // Clamping keeps the value non-negative: if the clock reads 90 after a start of 100, the
        // duration becomes 0 rather than -10.
        val durationMs = (com.garderex.userapp.core.util.currentTimeMillis() - startedAt).coerceAtLeast(0L)
        // Any status of 400 or above is counted as a failed request.
        PerformanceDiagnostics.recordNetwork(durationMs, response.status.value >= 400)
        telemetry?.timing(
            name = "network_request",
            durationMs = durationMs,
            properties = mapOf(
                "method" to request.method.value,
                "status" to response.status.value.toString(),
                "request_id" to (request.headers[REQUEST_ID_HEADER_NAME] ?: ""),
            ),
        )
    }
}

val SkipAuthAttributeKey = AttributeKey<Boolean>("SkipAuth")
val OmitAppAuthHeaderAttributeKey = AttributeKey<Boolean>("OmitAppAuthHeader")
val PreserveHttpUnauthorizedResponseAttributeKey = AttributeKey<Boolean>("PreserveHttpUnauthorizedResponse")
val SessionExpiredNotifierAttributeKey = AttributeKey<SessionExpiredNotifier>("SessionExpiredNotifier")
@get:JvmName("sessionExpiredNotifierAttributeKeyAlias")
val sessionExpiredNotifierAttributeKey: AttributeKey<SessionExpiredNotifier> get() = SessionExpiredNotifierAttributeKey

/** Configuration of [AuthHeaderPlugin]: where the token comes from and whom a 401 notifies. */
class AuthHeaderConfig {
    var tokenProvider: TokenProvider? = null
    var sessionExpiredNotifier: SessionExpiredNotifier? = null
}

/**
 * The header is set whenever a non-blank token exists, unless the header is omitted. skipAuth only
 * prevents the notifier from being attached, so a 401 on such a request still throws
 * SessionExpiredException but notifies no one.
 */
val AuthHeaderPlugin = createClientPlugin(
    "AuthHeaderPlugin",
    ::AuthHeaderConfig,
) {
    val tokenProvider = pluginConfig.tokenProvider
    val sessionExpiredNotifier = pluginConfig.sessionExpiredNotifier

    onRequest { request, _ ->
        val skipAuth = request.attributes.getOrNull(SkipAuthAttributeKey) == true
        val omitHeader = request.attributes.getOrNull(OmitAppAuthHeaderAttributeKey) == true
        val accessToken = tokenProvider?.accessToken()
        if (omitHeader || tokenProvider == null || accessToken.isNullOrBlank()) return@onRequest

        request.headers.set(AUTH_HEADER_NAME, accessToken)
        if (!skipAuth && sessionExpiredNotifier != null) {
            val requestPath = request.url.build().encodedPath
            // The notifier is bound to the exact token sent and the request path, so the validator
            // can report expiry in the context of this request.
            request.attributes.put(
                SessionExpiredNotifierAttributeKey,
                TokenBoundSessionExpiredNotifier(
                    requestToken = accessToken,
                    tokenProvider = tokenProvider,
                    delegate = sessionExpiredNotifier,
                    requestPath = requestPath,
                ),
            )
        }
    }
}

/**
 * Produces 32 lowercase hex characters: 16 from the time and 16 from the random value, both read
 * as unsigned. For example, nowMillis 255 gives "00000000000000ff", and random -1 gives
 * "ffffffffffffffff".
 */
fun generateRequestId(
    nowMillis: Long = com.garderex.userapp.core.util.currentTimeMillis(),
    random: Long = Random.nextLong(),
): String = buildString(32) {
    append(nowMillis.toULong().toString(16).padStart(16, '0').takeLast(16))
    append(random.toULong().toString(16).padStart(16, '0').takeLast(16))
}

/**
 * Only server-side errors are retried; 4xx responses are returned as they are.
 */
private val RETRYABLE_HTTP_STATUS_CODES = setOf(500, 502, 503, 504)

/**
 * Only GET and HEAD qualify, so POST and other methods are never resent.
 */
private fun HttpMethod.isRetryableMethod(): Boolean = this == HttpMethod.Get || this == HttpMethod.Head

/**
 * The same test decides both retries and marking the network offline.
 */
internal fun Throwable.isRetryableNetworkFailure(): Boolean =
    this is IOException ||
        this is UnresolvedAddressException ||
        this is HttpRequestTimeoutException

fun HttpRequestBuilder.skipAuth() {
    attributes.put(SkipAuthAttributeKey, true)
}

/**
 * Also sets the skip-auth key, so both the header and the session-expiry notification are dropped.
 */
fun HttpRequestBuilder.omitAppAuthHeader() {
    attributes.put(SkipAuthAttributeKey, true)
    attributes.put(OmitAppAuthHeaderAttributeKey, true)
}

/**
 * With this flag a 401 is handed to the caller as a normal response instead of raising
 * SessionExpiredException.
 */
fun HttpRequestBuilder.preserveHttpUnauthorizedResponse() {
    attributes.put(PreserveHttpUnauthorizedResponseAttributeKey, true)
}

fun createHttpClient(
    tokenStore: TokenProvider,
    sessionExpiredHandler: SessionExpiredNotifier = NoopSessionExpiredNotifier,
    config: NetworkConfig = NetworkConfig(),
    enableNetworkBodyLogging: Boolean = false,
    telemetry: TelemetryClient? = null,
    appApiVersion: String = appVersionName(),
): HttpClient = configureHttpClient(
    createPlatformHttpClient(),
    tokenStore,
    sessionExpiredHandler,
    config,
    enableNetworkBodyLogging,
    telemetry,
    appApiVersion,
)

/**
 * client.config returns a new client that has all of the plugins below installed; the client
 * passed in is not changed.
 */
fun configureHttpClient(
    client: HttpClient,
    tokenProvider: TokenProvider,
    sessionExpiredNotifier: SessionExpiredNotifier = NoopSessionExpiredNotifier,
    config: NetworkConfig = NetworkConfig(),
    enableBodyLogging: Boolean = false,
    telemetry: TelemetryClient? = null,
    appApiVersion: String = appVersionName(),
): HttpClient {
    return client.config {
        install(DefaultRequest) {
            url(ApiConfig.baseUrl)
            headers.append("app-code", "kmp")
            headers.append(APP_API_VERSION_HEADER_KEY, appApiVersion)
        }
        install(ContentNegotiation) {
            json(appJson)
        }
        install(io.ktor.client.plugins.logging.Logging) {
            level = if (enableBodyLogging) {
                io.ktor.client.plugins.logging.LogLevel.BODY
            } else {
                io.ktor.client.plugins.logging.LogLevel.NONE
            }
            // Keep the access token out of the request log.
            sanitizeHeader { header -> header.equals(AUTH_HEADER_NAME, ignoreCase = true) }
        }
        install(HttpTimeout) {
            connectTimeoutMillis = config.connectTimeoutMs
            // The whole-request timeout comes from readTimeoutMs, and no separate socket timeout
            // is set.
            requestTimeoutMillis = config.readTimeoutMs
        }
        install(RequestIdPlugin)
        install(BusinessServerGuard)
        install(NetworkTelemetryPlugin) {
            this.telemetry = telemetry
        }
        // Each rule allows up to idempotentMaxRetries extra attempts. The delay grows by a factor
        // of two per attempt from a 200 ms base, is capped at 2,000 ms and gets up to 100 ms of
        // random jitter.
        install(HttpRequestRetry) {
            retryIf(config.idempotentMaxRetries) { request, response ->
                request.method.isRetryableMethod() && response.status.value in RETRYABLE_HTTP_STATUS_CODES
            }
            retryOnExceptionIf(config.idempotentMaxRetries) { request, cause ->
                request.method.isRetryableMethod() && cause.isRetryableNetworkFailure()
            }
            exponentialDelay(
                base = 2.0,
                baseDelayMs = 200,
                maxDelayMs = 2_000,
                randomizationMs = 100,
            )
        }
        HttpResponseValidator {
            validateResponse { response ->
                NetworkStatus.markOnline()
                if (
                    response.status == HttpStatusCode.Unauthorized &&
                    response.call.request.attributes.getOrNull(
                        PreserveHttpUnauthorizedResponseAttributeKey,
                    ) != true
                ) {
                    // The notifier is present only if AuthHeaderPlugin attached one, which needs a
                    // token and no skipAuth.
                    response.call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)?.onSessionExpired()
                    throw SessionExpiredException(HttpStatusCode.Unauthorized.value)
                }
            }
            handleResponseExceptionWithRequest { cause, request ->
                if (cause.isRetryableNetworkFailure()) {
                    val startedAt = request.attributes.getOrNull(RequestStartedAtKey)
                    if (startedAt != null) {
                        PerformanceDiagnostics.recordNetwork(
                            (com.garderex.userapp.core.util.currentTimeMillis() - startedAt).coerceAtLeast(0L),
                            failed = true,
                        )
                    }
                    NetworkStatus.markOffline()
                }
                throw cause
            }
        }
        // Receives the token provider and the default session-expired notifier that requests fall
        // back on.
        install(AuthHeaderPlugin) {
            this.tokenProvider = tokenProvider
            this.sessionExpiredNotifier = sessionExpiredNotifier
        }
    }
}

/**
 * Uses NoAuthTokenProvider, so requests carry the app headers but whether an auth header is added
 * depends on that provider's token.
 */
fun createHttpClient(): HttpClient = createHttpClient(NoAuthTokenProvider)

/**
 * Only WebSockets is installed, so this client has no base URL, JSON, retry, timeout or auth
 * handling.
 */
fun createWebSocketClient(): HttpClient = createPlatformHttpClient().config {
    install(WebSockets)
}
