/*
 * Keeps live metal quotes in state flows by combining a websocket feed, REST snapshots and a cache
 * stored per identity. Construction starts three collectors. A disconnected socket schedules a
 * delayed reconnect, an identity change resets and reconnects, and the foreground/background
 * lifecycle connects or disconnects. connect picks the v2 path when a quote API is supplied and
 * the legacy token-URL path otherwise. The v2 path clears state on an identity switch, restores
 * the cache, fetches a REST snapshot, opens the socket, then starts REST polling and expiry
 * checks, while each parsed frame updates the ticks, klines and summaries.
 */
package com.garderex.userapp.data.remote

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.GoldQuoteApiConfig
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.network.ws.KtorWebSocketService
import com.garderex.userapp.core.network.ws.WsConnectionState
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.platform.parseAbsoluteIsoTimeMillis
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.data.remote.api.GoldQuoteApi
import com.garderex.userapp.data.remote.dto.GoldQuoteV2Dto
import com.garderex.userapp.data.remote.dto.GoldQuoteWsItem
import com.garderex.userapp.data.remote.dto.GoldQuoteWsPacket
import com.garderex.userapp.data.remote.dto.Market24hSummary
import com.garderex.userapp.data.remote.dto.MarketKlineBar
import com.garderex.userapp.domain.model.MetalType
import io.ktor.client.HttpClient
import io.ktor.http.URLBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The injected now clock stamps legacy ticks without ts, v2 observation times and cache save
 * times, and drives expiry checks, so tests can control time through it.
 */
class GoldQuoteWsClient internal constructor(
    wsHttpClient: HttpClient,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    internal val passportProvider: (suspend () -> String?)? = null,
    internal val goldQuoteApi: GoldQuoteApi? = null,
    internal val identityProvider: suspend () -> GoldQuoteIdentity = { defaultGoldQuoteIdentity() },
    private val identityChanges: Flow<GoldQuoteIdentity>? = null,
    internal val lifecycleState: StateFlow<AppLifecycleState> = AppLifecycle.state,
    private val keyValueStorage: KeyValueStorage? = null,
    private val now: () -> Long = { currentTimeMillis() },
) {
    // The service is built with parsePacket as its parser, so these lists are what that method
    // returns for each frame.
    val ticks: SharedFlow<List<MetalMarketTick>>
        get() = service.events

    // Legacy frames merge into this map per metal, while v2 frames, cache restores and fresh
    // snapshots replace it entirely.
    internal val _latestTicks = MutableStateFlow<Map<MetalType, MetalMarketTick>>(emptyMap())
    val latestTicks: StateFlow<Map<MetalType, MetalMarketTick>> = _latestTicks.asStateFlow()

    /** 最新 K 线快照。*/
    internal val _latestKlines = MutableStateFlow<List<MarketKlineBar>>(emptyList())
    val latestKlines: StateFlow<List<MarketKlineBar>> = _latestKlines.asStateFlow()

    /** 最新 24h 区间快照。*/
    internal val _latestMarketSummaries = MutableStateFlow<List<Market24hSummary>>(emptyList())
    val latestMarketSummaries: StateFlow<List<Market24hSummary>> = _latestMarketSummaries.asStateFlow()

    val connectionState: StateFlow<WsConnectionState>
        get() = service.connectionState
    // SupervisorJob keeps one failed child, such as a crashing fetch, from cancelling the
    // lifecycle and identity collectors that share this scope.
    private val clientScope = CoroutineScope(SupervisorJob() + dispatchers.default)
    private val service: KtorWebSocketService<List<MetalMarketTick>>
    private var connectJob: Job? = null
    private var freshTokenRetryJob: Job? = null
    private var restFallbackJob: Job? = null
    private var expiryJob: Job? = null
    // Guards restRequest and restRequestIdentity as a pair, so a reader never sees a request
    // paired with another identity.
    private val restRequestMutex = Mutex()
    private var restRequest: Deferred<ApiResult<Unit>>? = null
    private var restRequestIdentity: GoldQuoteIdentity? = null
    // The identity whose quotes are currently shown; fetch results, failure marking and cache
    // writes are applied only while it still matches.
    internal var activeIdentity: GoldQuoteIdentity? = null

    // The service is assigned first because connectionState reads it, and the collectors below
    // subscribe to that state immediately.
    init {
        service = KtorWebSocketService(
            httpClient = wsHttpClient,
            parser = ::parsePacket,
            dispatchers = dispatchers,
        )
        // The socket service ends in FAILED after its own retries; that marks the quotes
        // unavailable (and asks the legacy path for a fresh token).
        clientScope.launch {
            connectionState.collectLatest { state -> onConnectionStateChanged(state) }
        }
        identityChanges?.let { changes ->
            clientScope.launch { observeIdentityChanges(changes) }
        }
        // A StateFlow delivers its current value on collection, so the current lifecycle state
        // immediately triggers connect or disconnect at construction.
        clientScope.launch {
            lifecycleState.collectLatest { state -> onLifecycleStateChanged(state) }
        }
    }

    // Repeated calls are ignored while a connect job is still running, so overlapping triggers do
    // not open parallel connections.
    fun connect() {
        if (connectJob?.isActive == true) return
        connectJob = clientScope.launch {
            if (goldQuoteApi != null) connectV2() else connectLegacy()
        }
    }

    // Without a quote API this only reconnects and reports success. Otherwise it resets state on
    // an identity switch just like connectV2, then returns the shared snapshot result without
    // reopening the socket.
    suspend fun refresh(): ApiResult<Unit> {
        if (goldQuoteApi == null) { connect(); return ApiResult.Success(Unit) }
        val identity = identityProvider()
        if (activeIdentity != identity) {
            service.disconnect()
            activeIdentity = identity
            _latestTicks.value = emptyMap()
            _latestKlines.value = emptyList()
            _latestMarketSummaries.value = emptyList()
            restoreCachedQuotes(identity)
        }
        return fetchCurrentQuotes(identity)
    }

    private suspend fun connectV2() {
        val api = goldQuoteApi ?: return
        val identity = identityProvider()
        // On an identity switch, old quotes are cleared before the cached snapshot for the new
        // identity is restored, so another user's prices are never shown. With the same identity
        // and a live connection, the early return skips duplicate work.
        if (activeIdentity != identity) {
            service.disconnect()
            activeIdentity = identity
            _latestTicks.value = emptyMap()
            _latestKlines.value = emptyList()
            _latestMarketSummaries.value = emptyList()
            restoreCachedQuotes(identity)
        } else if (connectionState.value.isActiveConnection()) return
        // The result is not checked here because failures already mark the current ticks
        // unavailable inside fetchCurrentQuotesNow.
        fetchCurrentQuotes(identity)
        // The URL is resolved on each connect: the public path for a guest, a fresh ticket URL
        // for a signed-in user.
        service.connectWithUrlProvider { buildConnectV2Url(identity, api) }
        startRestFallback(identity)
        startExpiryMonitor()
    }

    // Concurrent startup/refresh callers share one in-flight HTTP snapshot request per identity.
    private suspend fun fetchCurrentQuotes(identity: GoldQuoteIdentity): ApiResult<Unit> {
        // An existing request is reused only when it belongs to the same identity and is still
        // running. A new one runs in clientScope, so one caller's cancellation does not abort the
        // request others are awaiting.
        val request = restRequestMutex.withLock {
            restRequest
                ?.takeIf { restRequestIdentity == identity && it.isActive }
                ?: clientScope.async { fetchCurrentQuotesNow(identity) }.also {
                    restRequestIdentity = identity
                    restRequest = it
                }
        }
        return try {
            request.await()
        } finally {
            // Every awaiter runs this, but only the one that still finds this exact Deferred in
            // the slot clears it, so a newer request stored meanwhile survives.
            restRequestMutex.withLock {
                if (restRequest === request) {
                    restRequest = null
                    restRequestIdentity = null
                }
            }
        }
    }

    private suspend fun fetchCurrentQuotesNow(identity: GoldQuoteIdentity): ApiResult<Unit> {
        val api = goldQuoteApi ?: return ApiResult.Error(503, "实时行情暂不可用")
        return when (val result = safeApiCall { fetchCurrentQuotesOnce(identity, api) }) {
            is ApiResult.Success -> {
                // Both checks drop a response that arrives after the identity changed, whether or
                // not connectV2 has switched activeIdentity yet.
                if (identity == activeIdentity && identity == identityProvider()) {
                    applyV2Quotes(result.data, fromCache = false)
                }
                ApiResult.Success(Unit)
            }

            is ApiResult.Error -> {
                // A server error shows its own message; network and other failures use the generic
                // unavailable text.
                if (identity == activeIdentity) markCurrentQuotesUnavailable(result.message)
                result
            }

            is ApiResult.NetworkError -> {
                if (identity == activeIdentity) markCurrentQuotesUnavailable("实时行情暂不可用")
                result
            }

            is ApiResult.Exception -> {
                if (identity == activeIdentity) markCurrentQuotesUnavailable("实时行情暂不可用")
                result
            }
        }
    }

    // Polls only while the socket is not CONNECTED and stops once activeIdentity moves on. For
    // example, a socket dropped just after a check waits up to 30 s for the next REST snapshot.
    private fun startRestFallback(identity: GoldQuoteIdentity) {
        restFallbackJob?.cancel()
        restFallbackJob = clientScope.launch {
            while (isActive && activeIdentity == identity) {
                delay(REST_FALLBACK_INTERVAL_MS)
                if (connectionState.value != WsConnectionState.CONNECTED) fetchCurrentQuotes(identity)
            }
        }
    }

    // Periodically marks available quotes that have expired as unavailable.
    private fun startExpiryMonitor() {
        expiryJob?.cancel()
        expiryJob = clientScope.launch {
            while (isActive) {
                delay(EXPIRY_CHECK_INTERVAL_MS)
                val current = _latestTicks.value
                // The map is rebuilt only when at least one available tick has expired. Expired
                // ticks keep their prices but are flagged as cached and unavailable.
                if (current.values.any { it.available && it.isExpired(now()) }) {
                    _latestTicks.value = current.mapValues { (_, tick) ->
                        if (tick.available && tick.isExpired(now())) {
                            tick.copy(
                                available = false,
                                unavailableReason = "行情已过期，请刷新后重试",
                                displayFromCache = true,
                            )
                        } else tick
                    }
                }
            }
        }
    }

    // An active connection short-circuits the call, and any pending retry is cancelled because
    // this attempt replaces it.
    private suspend fun connectLegacy() {
        if (connectionState.value.isActiveConnection()) return
        freshTokenRetryJob?.cancel()
        freshTokenRetryJob = null
        val provider = passportProvider
        // Without a token provider the socket connects without a token; a missing or blank
        // token schedules a delayed reconnect instead.
        if (provider == null) { service.connect(GoldQuoteApiConfig.wsUrl); return }
        // An exception from the token provider is treated the same as a missing token.
        val token = runCatching { provider() }.getOrNull()
        if (token.isNullOrBlank()) { scheduleFreshTokenReconnect(); return }
        service.connect(buildGoldQuoteWsUrl(GoldQuoteApiConfig.wsUrl, token))
    }

    // All background jobs stop, but the last ticks stay visible and are flagged as cached,
    // unavailable quotes.
    fun disconnect() {
        connectJob?.cancel(); connectJob = null
        freshTokenRetryJob?.cancel(); freshTokenRetryJob = null
        restFallbackJob?.cancel(); restFallbackJob = null
        expiryJob?.cancel(); expiryJob = null
        service.disconnect()
        markCurrentQuotesUnavailable("缓存金价，等待行情更新")
    }

    // Does nothing without a token provider or while a retry is already pending, so bursts of
    // DISCONNECTED states yield one reconnect after 10 s.
    internal fun scheduleFreshTokenReconnect() {
        if (passportProvider == null || freshTokenRetryJob?.isActive == true) return
        freshTokenRetryJob = clientScope.launch {
            delay(FRESH_TOKEN_RETRY_DELAY_MS)
            connect()
        }
    }

    // A frame whose type is metal_price goes down the legacy path. Any other frame must carry an
    // accepted code, and kline and summary arrays update their own flows before the quote data is
    // read.
    internal fun parsePacket(text: String): List<MetalMarketTick>? {
        val root = appJson.parseToJsonElement(text) as? JsonObject ?: return null
        if (root["type"]?.jsonPrimitive?.contentOrNull == "metal_price") {
            return parseLegacyPacket(text)
        }
        val code = root["code"]?.jsonPrimitive?.intOrNull ?: return null
        // 0, 200 and 20000 are the codes accepted as success; any other code drops the frame.
        if (code !in setOf(0, 200, 20000)) return null
        // Oversized kline and 24h summary frames are ignored.
        (root["finalMarketKlines"] as? JsonArray)
            ?.takeIf { it.size <= 15 }
            ?.let { runCatching { appJson.decodeFromJsonElement(ListSerializer(MarketKlineBar.serializer()), it) }.getOrNull()?.let { _latestKlines.value = it } }
        (root["finalMarketSummaries24h"] as? JsonArray)
            ?.takeIf { it.size <= 3 }
            ?.let { runCatching { appJson.decodeFromJsonElement(ListSerializer(Market24hSummary.serializer()), it) }.getOrNull()?.let { _latestMarketSummaries.value = it } }
        // A frame without data yields no ticks, even if it already refreshed klines or summaries
        // above.
        val data = root["data"] ?: return null
        // data may be a single quote object or an array; any other JSON shape gives an empty list
        // and so a null result.
        val quotes = when (data) {
            is JsonArray -> appJson.decodeFromJsonElement(ListSerializer(GoldQuoteV2Dto.serializer()), data)
            is JsonObject -> listOf(appJson.decodeFromJsonElement(GoldQuoteV2Dto.serializer(), data))
            else -> emptyList()
        }
        return applyV2Quotes(quotes, fromCache = false).takeIf { it.isNotEmpty() }
    }

    // The ts from the frame stamps every tick, falling back to the clock. Ticks merge into the
    // existing map, so metals absent from this frame keep their last values.
    private fun parseLegacyPacket(text: String): List<MetalMarketTick>? {
        val packet = appJson.decodeFromString(GoldQuoteWsPacket.serializer(), text)
        val observed = packet.ts ?: now()
        val ticks = packet.data.mapNotNull { it.toLegacyTick(observed) }
        if (ticks.isNotEmpty()) _latestTicks.value = _latestTicks.value + ticks.associateBy { it.metal }
        return ticks.takeIf { it.isNotEmpty() }
    }

    // Items with an unknown key or a blank sell price are dropped. A blank buy falls back to sell,
    // so buy "" with sell "612.3" gives 612.3 for both, and blank high or low become null.
    private fun GoldQuoteWsItem.toLegacyTick(updatedAtMs: Long): MetalMarketTick? {
        val metal = rawKey.rawKeyToMetal() ?: return null
        val sell = sell?.takeIf { it.isNotBlank() } ?: return null
        return MetalMarketTick(metal, buy?.takeIf { it.isNotBlank() } ?: sell, sell, high?.takeIf { it.isNotBlank() }, low?.takeIf { it.isNotBlank() }, updatedAtMs = updatedAtMs)
    }

    // When no quote converts, the map is left untouched rather than cleared. Only a fresh snapshot
    // with one displayable tick for every MetalType is saved; with three metals, a frame holding
    // only gold and silver is not cached.
    private fun applyV2Quotes(quotes: List<GoldQuoteV2Dto>, fromCache: Boolean, observedAtMs: Long = now()): List<MetalMarketTick> {
        val ticks = quotes.mapNotNull { it.toTick(fromCache = fromCache, nowMs = observedAtMs) }
        if (ticks.isEmpty()) return emptyList()
        _latestTicks.value = ticks.associateBy { it.metal }
        if (!fromCache && ticks.size == MetalType.entries.size && ticks.all { it.hasDisplayPrice() }) {
            persistQuotes(quotes)
        }
        return ticks
    }

    // The snapshot is keyed and tagged by the active identity. Only quotes with a valid metal are
    // kept, and nothing is written without storage or an active identity.
    private fun persistQuotes(quotes: List<GoldQuoteV2Dto>) {
        val target = activeIdentity ?: return
        val identity = target.cacheIdentity
        val snapshot = CachedGoldQuoteSnapshot(identity = identity, savedAt = now(), quotes = quotes.filter { it.validMetal() != null })
        keyValueStorage?.putString(goldQuoteCacheStorageKey(target), appJson.encodeToString(CachedGoldQuoteSnapshot.serializer(), snapshot))
    }

    // An unreadable snapshot, or one whose stored identity differs, is ignored. Otherwise savedAt
    // becomes the observation time, so the expiry monitor judges the snapshot by its real age.
    internal fun restoreCachedQuotes(identity: GoldQuoteIdentity) {
        val raw = keyValueStorage?.getString(goldQuoteCacheStorageKey(identity)) ?: return
        val snapshot = runCatching { appJson.decodeFromString(CachedGoldQuoteSnapshot.serializer(), raw) }.getOrNull() ?: return
        if (snapshot.identity == identity.cacheIdentity) {
            applyV2Quotes(snapshot.quotes, fromCache = true, observedAtMs = snapshot.savedAt)
        }
    }

    // Prices are kept and every tick is flagged unavailable with the given message; an empty map
    // stays empty.
    internal fun markCurrentQuotesUnavailable(message: String) {
        val current = _latestTicks.value
        if (current.isEmpty()) return
        _latestTicks.value = current.mapValues { (_, tick) ->
            tick.copy(
                available = false,
                unavailableReason = message,
                displayFromCache = true,
            )
        }
    }

    // Maps the legacy frame's raw keys to metals; any other key gives null and the item is
    // skipped.
    private fun String.rawKeyToMetal(): MetalType? = when (this) {
        "gold" -> MetalType.GOLD
        "silver" -> MetalType.SILVER
        "platinum" -> MetalType.PLATINUM
        else -> null
    }

    private companion object {
        /**
         * Period of the expiry scan, the delay before a token-based reconnect, and the REST
         * polling period while the socket is down.
         */
        const val EXPIRY_CHECK_INTERVAL_MS = 1_000L
        const val FRESH_TOKEN_RETRY_DELAY_MS = 10_000L
        const val REST_FALLBACK_INTERVAL_MS = 30_000L
    }
}

fun GoldQuoteV2Dto.validMetal(): MetalType? {
    val metalType = when (metalType) {
        1 -> MetalType.GOLD
        2 -> MetalType.PLATINUM
        3 -> MetalType.SILVER
        else -> return null
    }
    val expectedMetalCode = when (metalType) {
        MetalType.GOLD -> "gold"
        MetalType.PLATINUM -> "platinum"
        MetalType.SILVER -> "silver"
    }
    val actualMetalCode = metalCode.orEmpty().trim().lowercase()
    return metalType.takeIf { actualMetalCode.isBlank() || actualMetalCode == expectedMetalCode }
}

fun GoldQuoteV2Dto.toTick(
    fromCache: Boolean,
    nowMs: Long,
): MetalMarketTick? {
    val metalType = validMetal() ?: return null
    // An unparseable expiry counts as expired.
    val expired = expiresAt.orEmpty().isNotBlank() &&
        (parseAbsoluteIsoTimeMillis(expiresAt.orEmpty()) ?: Long.MIN_VALUE) <= nowMs
    val isStale = fromCache || displayFromCache == 1 || expired
    return MetalMarketTick(
        metal = metalType,
        buyYuan = baseBuyPrice.orEmpty(),
        sellYuan = baseSellPrice.orEmpty(),
        highYuan = finalHighPrice,
        lowYuan = finalLowPrice,
        finalBuyYuan = finalBuyPrice,
        finalRecycleYuan = finalRecyclePrice,
        publicFinalBuyYuan = publicFinalBuyPrice,
        publicFinalRecycleYuan = publicFinalRecyclePrice,
        publicFinalHighYuan = publicFinalHighPrice,
        publicFinalLowYuan = publicFinalLowPrice,
        userRecycleAdjustYuan = userRecycleAdjust,
        historyPricingScope = listOf(
            sourceCode,
            sourceMarkup,
            userBuyAdjust,
            policyVersion,
        ).joinToString("|"),
        quoteId = quoteId.orEmpty(),
        expiresAt = expiresAt.orEmpty(),
        available = available == 1 && !isStale,
        unavailableReason = when {
            expired -> "行情已过期，请刷新后重试"
            fromCache -> ""
            else -> unavailableReason.orEmpty()
        },
        displayFromCache = isStale,
        updatedAtMs = when {
            fromCache -> nowMs
            else -> parseAbsoluteIsoTimeMillis(calculatedTime.orEmpty())
                ?: parseAbsoluteIsoTimeMillis(quoteTime.orEmpty())
                ?: nowMs
        },
    )
}

internal fun MetalMarketTick.hasDisplayPrice(): Boolean {
    return finalBuyYuan?.toDoubleOrNull()?.takeIf { it > 0.0 } != null ||
        finalRecycleYuan?.toDoubleOrNull()?.takeIf { it > 0.0 } != null
}

fun buildGoldQuoteWsUrl(baseUrl: String, token: String): String =
    URLBuilder(baseUrl).apply {
        parameters.append("token", token)
    }.buildString()

fun buildGoldQuoteV2WsUrl(javaRequestUrl: String, wsPath: String): String {
    val normalizedBaseUrl = javaRequestUrl
        .trimEnd('/')
        .replace(Regex("^http:"), "ws:")
        .replace(Regex("^https:"), "wss:")
    val url = when {
        wsPath.startsWith("ws://") || wsPath.startsWith("wss://") -> wsPath
        else -> "$normalizedBaseUrl/${wsPath.trimStart('/')}"
    }
    return URLBuilder(url).buildString()
}

fun buildAuthenticatedGoldQuoteV2WsUrl(
    javaRequestUrl: String,
    wsPath: String,
    ticket: String,
): String = URLBuilder(buildGoldQuoteV2WsUrl(javaRequestUrl, wsPath)).apply {
    parameters.append("ticket", ticket)
}.buildString()

internal fun goldQuoteCacheStorageKey(identity: GoldQuoteIdentity): String =
    "gold_quote_snapshot_v2:${identity.cacheIdentity}"

internal fun WsConnectionState.isActiveConnection(): Boolean = when (this) {
    WsConnectionState.CONNECTED,
    WsConnectionState.CONNECTING,
    WsConnectionState.RECONNECTING,
    -> true
    WsConnectionState.DISCONNECTED,
    WsConnectionState.FAILED,
    -> false
}
