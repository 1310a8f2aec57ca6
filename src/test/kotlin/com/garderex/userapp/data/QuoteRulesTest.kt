/*
 * Exercises the gold quote pipeline and the repositories that build on it. Most tests feed frames
 * straight into GoldQuoteWsClient.parsePacket, with a fixed clock and a lifecycle that keeps the
 * socket closed, then read latestTicks, latestKlines and the key-value store. Other tests run
 * repositories over a MockEngine client that records URLs and body text. The live test instead
 * connects, as a guest and then as a signed-in member, to the stub server started once for the
 * class, over a real socket and HTTP client. Storage belongs to the test instance, so a second
 * client built in the same test sees the snapshots the first one wrote.
 */
package com.garderex.userapp.data

import com.garderex.stubserver.StubServer
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.TokenProvider
import com.garderex.userapp.core.network.configureHttpClient
import com.garderex.userapp.core.network.createPlatformHttpClient
import com.garderex.userapp.core.network.createWebSocketClient
import com.garderex.userapp.core.network.ws.WsConnectionState
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.GoldQuoteIdentity
import com.garderex.userapp.data.remote.GoldQuoteWsClient
import com.garderex.userapp.data.remote.api.DepositApiImpl
import com.garderex.userapp.data.remote.api.GoldQuoteApiImpl
import com.garderex.userapp.data.remote.api.MiniProgramConfigApiImpl
import com.garderex.userapp.data.remote.api.RecycleApiImpl
import com.garderex.userapp.data.remote.api.UploadApiImpl
import com.garderex.userapp.data.remote.api.VoucherApiImpl
import com.garderex.userapp.data.repository.DepositRepositoryImpl
import com.garderex.userapp.data.repository.GoldPriceRepositoryImpl
import com.garderex.userapp.data.repository.GoldQuoteRepositoryImpl
import com.garderex.userapp.data.repository.RecycleRepositoryImpl
import com.garderex.userapp.data.repository.VoucherRepositoryImpl
import com.garderex.userapp.data.repository.toDomain
import com.garderex.userapp.domain.model.MetalType
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * Rules the quote and price jobs rest on: quotes over the stub server's public socket, the socket's frames, expiry and per-identity cache
 * (GoldQuoteWsClient), the price the repositories derive from a tick, the REST fallback's failure,
 * and the checks and mappings of the level, recycle, deposit and voucher repositories, through the
 * app's own client configuration over Ktor's MockEngine.
 */
class QuoteRulesTest {
    /**
     * URLs received by the mock engine. The recycle and deposit tests compare this list before and
     * after a call to prove a check ran locally.
     */
    private val requests = mutableListOf<Url>()
    private val bodies = mutableListOf<String>()

    private fun client(answer: (path: String) -> String): HttpClient = configureHttpClient(
        HttpClient(MockEngine { request ->
            requests += request.url
            // Only byte-array bodies are captured as text. Any other body is recorded as an empty
            // string, so bodies stays aligned with requests.
            bodies += (request.body as? OutgoingContent.ByteArrayContent)?.bytes()?.decodeToString().orEmpty()
            respond(answer(request.url.encodedPath), headers = headersOf(HttpHeaders.ContentType, "application/json"))
        }),
        tokenProvider = object : TokenProvider { override fun accessToken() = "token-1" },
        sessionExpiredNotifier = object : SessionExpiredNotifier { override suspend fun onSessionExpired() = Unit },
        appApiVersion = "test",
    )

    private val dispatchers = object : DispatcherProvider {
        override val main = Dispatchers.Unconfined
        override val io = Dispatchers.Unconfined
        override val default = Dispatchers.Unconfined
    }

    /**
     * A HashMap-backed store in which each getter casts with as?, so reading a key under the wrong
     * type returns null instead of throwing. Tests inspect map directly to see which snapshot keys
     * were written.
     */
    private val storage = object : KeyValueStorage {
        val map = HashMap<String, Any>()
        override fun putString(key: String, value: String) { map[key] = value }
        override fun getString(key: String) = map[key] as? String
        override fun putLong(key: String, value: Long) { map[key] = value }
        override fun getLong(key: String) = map[key] as? Long
        override fun putBoolean(key: String, value: Boolean) { map[key] = value }
        override fun getBoolean(key: String) = map[key] as? Boolean
        override fun remove(key: String) { map.remove(key) }
        override fun clear() = map.clear()
    }

    /**
     * The fixed "now" for every quoteClient. quote() sets expiresAt one minute later by default,
     * so its quotes stay usable unless a test moves the expiry before this instant.
     */
    private var clock = Instant.parse("2026-12-18T08:00:00Z").toEpochMilli()

    /** The client stays unconnected: the lifecycle is neither foreground nor background. */
    private fun quoteClient(http: HttpClient = client { "{}" }) = GoldQuoteWsClient(
        wsHttpClient = http,
        dispatchers = dispatchers,
        goldQuoteApi = GoldQuoteApiImpl(http),
        lifecycleState = MutableStateFlow(AppLifecycleState.UNKNOWN),
        keyValueStorage = storage,
        now = { clock },
    )

    /**
     * Builds one v2 quote object. Only the metal, the final buy and recycle prices and the expiry
     * vary; the base, high and low prices and calculatedTime stay fixed.
     */
    private fun quote(type: Int, code: String, buy: String, recycle: String, expires: String = "2026-12-18T08:01:00Z") =
        """{"metalType":$type,"metalCode":"$code","quoteId":"Q$type","available":1,"displayFromCache":0,
           "baseBuyPrice":"600.00","baseSellPrice":"598.00","finalBuyPrice":"$buy","finalRecyclePrice":"$recycle",
           "finalHighPrice":"610.00","finalLowPrice":"590.00","expiresAt":"$expires","calculatedTime":"2026-12-18T07:59:59Z"}"""

    /**
     * One quote each for metal types 1, 2 and 3, named gold, platinum and silver. This is the full
     * set the caching and live tests expect.
     */
    private val threeMetals = "[${quote(1, "gold", "612.30", "598.00")},${quote(2, "platinum", "240.00", "230.00")},${quote(3, "silver", "7.80", "7.10")}]"

    @Test
    fun socketFramesNeedASuccessCodeAndAValidMetalAndKeepOnlyBoundedKlines() {
        val ws = quoteClient()
        // A non-success code discards the whole frame: parsePacket returns null and latestTicks
        // stays empty.
        assertNull(ws.parsePacket("""{"code":500,"data":$threeMetals}"""))
        assertTrue(ws.latestTicks.value.isEmpty())
        // metalType 1 named "silver" is no gold quote.
        assertNull(ws.parsePacket("""{"code":200,"data":${quote(1, "silver", "1", "1")}}"""))

        val bar = """{"rawKey":"gold","period":"1m","time":1,"open":"1","high":"2","low":"0.5","close":"1.5","updatedAt":1}"""
        // Sixteen bars under code 20000 leave latestKlines empty, whereas the single bar in the
        // next code-200 frame is kept.
        ws.parsePacket("""{"code":20000,"finalMarketKlines":[${List(16) { bar }.joinToString(",")}]}""")
        assertTrue(ws.latestKlines.value.isEmpty())
        val ticks = ws.parsePacket("""{"code":200,"finalMarketKlines":[$bar],"data":$threeMetals}""")!!
        assertEquals(1, ws.latestKlines.value.size)
        assertEquals(3, ticks.size)
        val gold = ws.latestTicks.value.getValue(MetalType.GOLD)
        assertEquals("612.30", gold.finalBuyYuan)
        // For gold, 598.00 is both the base sell price and the final recycle price.
        assertEquals("598.00", gold.sellYuan)
        assertTrue(gold.isUsable(clock))
        // The tick's time comes from calculatedTime, not from the clock.
        assertEquals(Instant.parse("2026-12-18T07:59:59Z").toEpochMilli(), gold.updatedAtMs)
    }

    @Test
    fun legacyFramesFallBackFromBuyToSellAndMergePerMetal() {
        val ws = quoteClient()
        // Legacy frames use type and raw_key. Gold's empty buy price falls back to its sell price,
        // and copper, which is not one of the three metals, is dropped.
        ws.parsePacket("""{"type":"metal_price","ts":5,"data":[{"raw_key":"gold","buy":"","sell":"612.3"},{"raw_key":"copper","sell":"9"}]}""")
        // A second frame for silver merges into the map instead of replacing gold, and its empty
        // high becomes null.
        ws.parsePacket("""{"type":"metal_price","data":[{"raw_key":"silver","buy":"7.1","sell":"7.3","high":""}]}""")
        val ticks = ws.latestTicks.value
        assertEquals(setOf(MetalType.GOLD, MetalType.SILVER), ticks.keys)
        assertEquals("612.3", ticks.getValue(MetalType.GOLD).buyYuan)
        // Gold takes the frame's ts of 5. The silver frame has no ts, so its time is the injected
        // clock.
        assertEquals(5L, ticks.getValue(MetalType.GOLD).updatedAtMs)
        assertEquals(clock, ticks.getValue(MetalType.SILVER).updatedAtMs)
        assertNull(ticks.getValue(MetalType.SILVER).highYuan)
    }

    @Test
    fun expiredQuotesAreNotUsableAndGiveAStalePrice() {
        val ws = quoteClient()
        // An expiresAt of 07:59 is a minute before the clock, so the quote arrives already
        // expired.
        ws.parsePacket("""{"code":200,"data":[${quote(1, "gold", "612.30", "598.00", expires = "2026-12-18T07:59:00Z")}]}""")
        val gold = ws.latestTicks.value.getValue(MetalType.GOLD)
        assertFalse(gold.available)
        assertEquals("行情已过期，请刷新后重试", gold.unavailableReason)
        // An expired quote with no previous price still converts, but the result is flagged stale.
        // Its buy price comes from finalBuyPrice and its sell price is 598.00.
        val price = gold.toDomain(previous = null)!!
        assertTrue(price.isStale)
        assertEquals(Money.ofYuan("612.30"), price.buyPrice)
        assertEquals(Money.ofYuan("598.00"), price.sellPrice)
        // A quote without a positive final buy price gives no price at all.
        assertNull(gold.copy(finalBuyYuan = "0").toDomain(price))
    }

    @Test
    fun aSnapshotIsCachedOnlyWhenEveryMetalIsPricedAndRestoredOnlyForItsIdentity() {
        val ws = quoteClient()
        // activeIdentity chooses the storage key, here the user form for id 7.
        ws.activeIdentity = GoldQuoteIdentity(7L)
        ws.parsePacket("""{"code":200,"data":[${quote(1, "gold", "612.30", "598.00")}]}""")
        // A frame with gold only is not cached, because platinum and silver are missing.
        assertTrue(storage.map.isEmpty())
        ws.parsePacket("""{"code":200,"data":$threeMetals}""")
        // The full three-metal frame is stored under the versioned key for user 7, and nothing
        // else is written.
        assertEquals(setOf("gold_quote_snapshot_v2:user:7"), storage.map.keys)

        val other = quoteClient()
        // No snapshot exists for user 8, so restoring leaves the ticks empty.
        other.restoreCachedQuotes(GoldQuoteIdentity(8L))
        assertTrue(other.latestTicks.value.isEmpty())
        // Copying user 7's snapshot under user 8's key still restores nothing for user 8. The
        // stored snapshot is therefore checked against the identity it was saved for, not found by
        // its key alone.
        storage.map["gold_quote_snapshot_v2:user:8"] = storage.map.getValue("gold_quote_snapshot_v2:user:7")
        other.restoreCachedQuotes(GoldQuoteIdentity(8L))
        assertTrue(other.latestTicks.value.isEmpty())
        other.restoreCachedQuotes(GoldQuoteIdentity(7L))
        val cached = other.latestTicks.value.getValue(MetalType.PLATINUM)
        assertTrue(cached.displayFromCache)
        // A restored tick is marked as coming from the cache and is not usable, even though its
        // expiry has not passed.
        assertFalse(cached.isUsable(clock))
        assertEquals("240.00", cached.finalBuyYuan)
    }

    @Test
    fun aFailedSnapshotKeepsThePricesButMarksThemUnavailableWithTheServersMessage() = runBlocking {
        var fail = false
        // One handler serves the public snapshot path for both calls, and the fail flag switches
        // it to a business error.
        val http = client { path ->
            assertTrue(path.endsWith("gold/quote/v2/public"))
            if (fail) """{"code":500,"message":"行情维护中"}""" else """{"code":200,"data":$threeMetals}"""
        }
        val ws = quoteClient(http)
        // refresh() loads the snapshot and returns Success(Unit); GoldPriceRepositoryImpl then
        // reads silver's 7.80 as Money.
        assertEquals(ApiResult.Success(Unit), ws.refresh())
        val prices = GoldPriceRepositoryImpl(ws, dispatchers)
        assertEquals(Money.ofYuan("7.80"), prices.currentPrice(MetalType.SILVER)!!.buyPrice)

        fail = true
        // The second refresh fails with the server's message. The last prices stay in latestTicks,
        // marked unavailable, with that message as the reason.
        val result = prices.refresh() as ApiResult.Error
        assertEquals("行情维护中", result.message)
        val silver = ws.latestTicks.value.getValue(MetalType.SILVER)
        assertEquals("7.80", silver.finalBuyYuan)
        assertFalse(silver.available)
        assertEquals("行情维护中", silver.unavailableReason)
        // observePrice must emit a stale silver price. The one-second timeout makes the test fail
        // instead of hanging if it never does.
        assertTrue(withTimeout(1_000) { prices.observePrice(MetalType.SILVER).first { it!!.isStale } }!!.isStale)
    }

    @Test
    fun levelBenefitsSkipUnknownMetalCodesAndReadBadAdjustmentsAsZero() = runBlocking {
        // The value of sold and the gold buyPriceAdjust cannot be read as numbers and are expected
        // as 0.0. The RTJ_Cu entry matches no metal and is left out of both adjustment maps.
        val http = client {
            """{"code":200,"data":{"buy":"3.00","sold":"x","silverSold":"0.03","isOpen":true,"nobleMeta":[
               {"code":"RTJ_Au","sellPriceAdjust":"1.50","buyPriceAdjust":"bad"},{"code":"RTJ_Cu","sellPriceAdjust":"9"}]}}"""
        }
        val benefits = (GoldQuoteRepositoryImpl(GoldQuoteApiImpl(http), dispatchers, MiniProgramConfigApiImpl(http))
            .getLevelBenefits(7L) as ApiResult.Success).data
        // The user id travels in the path of the level detail request.
        assertTrue(requests.single().encodedPath.endsWith("user/level/detail-v29/7"))
        assertEquals(3.0, benefits.buy, 0.0)
        assertEquals(0.0, benefits.sold, 0.0)
        assertTrue(benefits.isOpen)
        assertEquals(mapOf(MetalType.GOLD to 1.5), benefits.sellAdjust)
        assertEquals(mapOf(MetalType.GOLD to 0.0), benefits.buyAdjust)
    }

    @Test
    fun recycleOrdersAreCheckedBeforeAnyRequestAndSendTheirWeightInGrams() = runBlocking {
        // Every request gets the same order reply, so only the local checks decide whether a
        // request is sent.
        val http = client { """{"code":200,"data":{"orderNo":"RC1"}}""" }
        val ws = quoteClient(http)
        val repo = RecycleRepositoryImpl(RecycleApiImpl(http), GoldPriceRepositoryImpl(ws, dispatchers), dispatchers)
        // Weights are in hundredths of a gram: 99 is 0.99 g, below the 1 g minimum, and 250 is
        // 2.50 g.
        assertEquals("回收克重须 ≥ 1g", (repo.createRecycleOrder(MetalType.GOLD, 99, listOf("a.jpg")) as ApiResult.Error).message)
        // An empty image list is refused even when the weight is valid.
        assertEquals("请上传回收实物图片", (repo.createRecycleOrder(MetalType.GOLD, 250, emptyList()) as ApiResult.Error).message)
        // Neither refused order reached the engine.
        assertTrue(requests.isEmpty())
        assertEquals(ApiResult.Success("RC1"), repo.createRecycleOrder(MetalType.SILVER, 250, listOf("a.jpg")))
        val body = bodies.single().filterNot(Char::isWhitespace)
        // The weight 250 goes out as the text "2.50" and SILVER as metal type 3. Whitespace is
        // stripped first, so the body's JSON formatting does not matter.
        assertTrue(body, body.contains("\"estimatedWeight\":\"2.50\""))
        assertTrue(body, body.contains("\"metalType\":3"))
    }

    @Test
    fun postalDepositPagesDropRecordsWithoutIdentityAndPageByTotalOrByAFullPage() = runBlocking {
        // Mutable so that the same handler can later drop the total field and test paging without
        // it.
        var total = "\"total\":25,"
        // The second record has no id and is dropped. The first record's expressImage is a JSON
        // array string, and its blank entry is discarded.
        val http = client {
            """{"code":200,"data":{$total"list":[
               {"id":1,"orderNo":"PD1","status":0,"expressImage":"[\"a.jpg\",\"\"]","postage":"18.00"},
               {"orderNo":"PD2"}]}}"""
        }
        val repo = DepositRepositoryImpl(DepositApiImpl(http), UploadApiImpl(http), dispatchers)
        val page2 = (repo.getPostalDepositOrders(page = 2, limit = 10) as ApiResult.Success).data
        assertEquals(listOf("PD1"), page2.items.map { it.orderNo })
        assertEquals(listOf("a.jpg"), page2.items.single().imageUrls)
        assertTrue(page2.items.single().hasPostage)
        // With a total of 25 and 10 per page, page 2 ends at 20, so more remain, while page 3 ends
        // at 30, past 25.
        assertTrue(page2.hasMore)
        assertFalse((repo.getPostalDepositOrders(page = 3, limit = 10) as ApiResult.Success).data.hasMore)
        total = ""
        // Without a total, a full page means more pages follow. The reply holds two records, so
        // limit 2 gives hasMore and limit 3 does not. Only one record survives the drop, which
        // could not fill a page of two, so the check counts the records as returned.
        assertTrue((repo.getPostalDepositOrders(page = 1, limit = 2) as ApiResult.Success).data.hasMore)
        assertFalse((repo.getPostalDepositOrders(page = 1, limit = 3) as ApiResult.Success).data.hasMore)
        // A declared weight outside 1 g to 10000 g never reaches the server.
        val before = requests.size
        assertEquals(400, (repo.createMailDeposit(1_000_001L, "SF1", null) as ApiResult.Error).code)
        assertEquals(before, requests.size)
    }

    @Test
    fun transferAccountsComeFromTheMetalsBucketEvenWhenItIsAJsonString() = runBlocking {
        val bucket = """{"3":{"alipay":{"account":" 13800000000 ","username":"收款方","code":"ALI"},"bankCard":{"cardNumber":"6222","username":"收款方","bankName":"工行"}},
                         "1":{"alipay":{"account":"  "}}}"""
        val http = client {
            """{"code":200,"data":{"goldMaterialType":${kotlinx.serialization.json.JsonPrimitive(bucket)},
               "metalConfigs":[{"metalType":"AG","agreementCode":" silverAgreement ","displayName":"白银"}]}}"""
        }
        val repo = VoucherRepositoryImpl(VoucherApiImpl(http), MiniProgramConfigApiImpl(http), UploadApiImpl(http), dispatchers)
        val silver = (repo.loadMaterialTransferInfo(3) as ApiResult.Success).data
        // The account number is trimmed of its surrounding spaces.
        assertEquals("13800000000", silver.alipay!!.account)
        // The bank card's code is expected to be sihu, although its bucket entry gives no code.
        assertEquals("sihu", silver.bankCard!!.code)
        // The agreement code and display name come from the metalConfigs entry whose metalType AG
        // matches type 3, and the code is trimmed.
        assertEquals("silverAgreement", silver.agreementCode)
        assertEquals("白银", silver.metalDisplayName)
        val gold = (repo.loadMaterialTransferInfo(1) as ApiResult.Success).data
        // Gold's only account is blank, so its bucket counts as empty. With no config entry for
        // gold, the agreement code defaults to an empty string.
        assertFalse(gold.hasAny)
        assertEquals("", gold.agreementCode)
    }

    /** Connects a client to the stub server as [userId] (null: a guest) and returns its first socket frame's gold tick. */
    private fun liveGold(userId: Long?): Pair<String?, String?> = runBlocking {
        // Points ApiConfig at the stub server's environment before any client is built.
        ApiConfig.selectEnvironment(ApiEnvironment.GO_USB)
        // A signed-in run opens a real session on the stub for the seeded user and uses its token.
        // A guest sends no token.
        val token = userId?.let { StubServer.state.openSession(StubServer.state.user(it)!!).token }
        val http = configureHttpClient(
            createPlatformHttpClient(),
            tokenProvider = object : TokenProvider { override fun accessToken(): String? = token },
            appApiVersion = "test",
        )
        // Unlike quoteClient, this client has a foreground lifecycle and a real WebSocket client,
        // so it connects on its own. The identity provider decides which snapshot key it writes.
        val ws = GoldQuoteWsClient(
            wsHttpClient = createWebSocketClient(),
            dispatchers = DefaultDispatcherProvider(),
            goldQuoteApi = GoldQuoteApiImpl(http),
            identityProvider = { GoldQuoteIdentity(userId) },
            lifecycleState = MutableStateFlow(AppLifecycleState.FOREGROUND),
            keyValueStorage = storage,
        )
        try {
            // Waits up to ten seconds for the first frame of ticks, which the class's shortened
            // push interval brings quickly.
            val frame = withTimeout(10_000) { ws.ticks.first() }
            assertEquals(setOf(MetalType.GOLD, MetalType.PLATINUM, MetalType.SILVER), frame.map { it.metal }.toSet())
            assertEquals(WsConnectionState.CONNECTED, ws.connectionState.value)
            val gold = ws.latestTicks.value.getValue(MetalType.GOLD)
            // isUsable() is called without a time here because this client has no injected clock.
            assertTrue(gold.isUsable())
            gold.finalBuyYuan to gold.publicFinalBuyYuan
        } finally {
            // Disconnecting in finally keeps a failed assertion from leaving the socket open.
            ws.disconnect()
        }
    }

    @Test
    fun aGuestGetsPublicPricesAndAnSvipMemberHisOwnOverTheTicketedQuoteSocket() {
        val (guestPrice, publicPrice) = liveGold(null)
        // A guest's final price equals the public price.
        assertEquals(publicPrice, guestPrice)
        assertTrue(storage.map.containsKey("gold_quote_snapshot_v2:guest"))
        // Seed user 2 is an SVIP member: 2.00 off the gold price per gram.
        val (svipPrice, svipPublic) = liveGold(2L)
        // The public price is the same whoever is connected.
        assertEquals(publicPrice, svipPublic)
        assertEquals(money(publicPrice!!) - money("2.00"), money(svipPrice!!))
        // Each identity writes its own snapshot key into the shared storage.
        assertTrue(storage.map.containsKey("gold_quote_snapshot_v2:user:2"))
    }

    /**
     * BigDecimal keeps the subtraction of price texts exact.
     */
    private fun money(text: String) = java.math.BigDecimal(text)

    companion object {
        // The stub server starts once for the whole class with a 200 ms quote push, and stop sets
        // the interval back to 3000 ms after it shuts the server down.
        @BeforeClass @JvmStatic fun start() { StubServer.quotePushMs = 200; StubServer.start() }
        @AfterClass @JvmStatic fun stop() { StubServer.stop(); StubServer.quotePushMs = 3_000 }
    }
}
