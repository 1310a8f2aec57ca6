/*
 * Stand-in for the shop's backends, which can't be had here: the business API (/api/front/…,
 * /api/v2/…), the IMS service and the gold-quote socket on 127.0.0.1:18081, the go passport API on
 * :3000 and the live API on :8888 (the app's GO_USB environment). State lives in memory and starts
 * from seed.json. Third-party payments (Alipay, WeChat Pay, Yike) stay unpaid; only test code may
 * mark one paid through [StubServer.markPaid].
 */
package com.garderex.stubserver

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object StubServer {
    const val HOST = "127.0.0.1"
    const val BUSINESS_PORT = 18081
    const val GO_PORT = 3000
    const val LIVE_PORT = 8888

    /** Lifetime of an app session token; tests may shorten it to reach the expired path. */
    @Volatile var sessionTtlMs: Long = 7L * 24 * 3600 * 1000
    /** Period of the quote socket's price frames. */
    @Volatile var quotePushMs: Long = 3_000

    @Volatile lateinit var state: State
        private set
    private var servers: List<EmbeddedServer<*, *>> = emptyList()

    /** Starts all listeners with a fresh state from the seed; a second call while running does nothing. */
    @Synchronized
    fun start(): StubServer {
        if (servers.isNotEmpty()) return this
        state = State.load()
        servers = listOf(
            embeddedServer(CIO, port = BUSINESS_PORT, host = HOST, module = Application::businessApi),
            embeddedServer(CIO, port = GO_PORT, host = HOST, module = Application::goApi),
            embeddedServer(CIO, port = LIVE_PORT, host = HOST, module = Application::liveApi),
        ).onEach { it.start(wait = false) }
        return this
    }

    @Synchronized
    fun stop() {
        servers.forEach { it.stop(100, 1_000) }
        servers = emptyList()
    }

    /** The last code sendCode issued to [phone] (the server also logs it). */
    fun issuedCode(phone: String): String? = state.codes[phone]?.code

    /** Marks a third-party payment paid, as the provider's callback would. Test code only. */
    fun markPaid(orderNo: String): Boolean {
        val payment = state.payments[orderNo] ?: return false
        synchronized(payment) {
            if (!payment.paid) { payment.paid = true; payment.onPaid() }
        }
        return true
    }
}

fun main() {
    StubServer.start()
    log("listening on ${StubServer.HOST}: business/IMS/quotes ${StubServer.BUSINESS_PORT}, go ${StubServer.GO_PORT}, live ${StubServer.LIVE_PORT}")
    Thread.currentThread().join()
}

fun log(message: String) = println("[stub-server] $message")

val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** The shop's time zone: every time the server keeps or answers is China time, as the app reads it. */
val CHINA: ZoneId = ZoneId.of("Asia/Shanghai")

// ── State ────────────────────────────────────────────────────────────────────

@Serializable
data class User(
    val userId: Long,
    var phone: String,
    var password: String = "",
    var nickname: String = "",
    var avatar: String? = null,
    var sex: Int = 0,
    var age: Int? = null,
    var mark: String? = null,
    var addres: String? = null,
    var birthday: String? = null,
    var level: Int = 0,
    var experience: Long = 0,
    var vip: Boolean = false,
    var svip: Boolean = false,
    var svipExpireTime: String? = null,
    var realNameVerified: Boolean = false,
    var realName: String? = null,
    var nowMoney: String = "0.00",
    var integral: Int = 0,
    /** false once the account is cancelled. */
    var status: Boolean = true,
)

@Serializable
data class MetalPrice(
    val metalType: Int,
    val metalCode: String,
    val metalName: String,
    var baseBuyPrice: String,
    var baseSellPrice: String,
    var baseHighPrice: String,
    var baseLowPrice: String,
    val markup: String,
    val recycleAdjust: String,
)

class Session(val token: String, val userId: Long, val expiresAt: Long)
class IssuedCode(val code: String, val expiresAt: Long)
class Upload(val bytes: ByteArray, val contentType: ContentType)

/** An order at Alipay, WeChat Pay or Yike: it stays unpaid unless test code calls [StubServer.markPaid]. */
class ThirdPartyPayment(val orderNo: String, val channel: String, val amount: BigDecimal, val onPaid: () -> Unit) {
    @Volatile var paid = false
}

class State(val seed: JsonObject) {
    val users = CopyOnWriteArrayList(json.decodeFromJsonElement<List<User>>(seed.getValue("users")))
    val metalPrices = json.decodeFromJsonElement<List<MetalPrice>>(seed.getValue("metalPrices"))
    val sessions = ConcurrentHashMap<String, Session>()
    val codes = ConcurrentHashMap<String, IssuedCode>()
    val uploads = ConcurrentHashMap<String, Upload>()
    val quoteTickets = ConcurrentHashMap<String, Long>()
    val passportTokens = ConcurrentHashMap<String, Long>()
    val imsTokens = ConcurrentHashMap<String, Long>()
    val liveTokens = ConcurrentHashMap<String, Long>()
    val payments = ConcurrentHashMap<String, ThirdPartyPayment>()
    val usageContexts = ConcurrentHashMap<String, JsonObject>()
    val usageSegments = AtomicInteger()
    private val ids = AtomicLong(1000)

    fun nextId(): Long = ids.incrementAndGet()
    fun list(name: String): List<JsonObject> = seed[name]?.jsonArray?.map { it.jsonObject }.orEmpty()
    fun user(id: Long): User? = users.firstOrNull { it.userId == id }
    fun userByPhone(phone: String): User? = users.firstOrNull { it.phone == phone }

    fun openSession(user: User): Session =
        Session(UUID.randomUUID().toString().replace("-", ""), user.userId, System.currentTimeMillis() + StubServer.sessionTtlMs)
            .also { sessions[it.token] = it }

    /** The user of a live session token, or null when it is unknown, expired or the account is cancelled. */
    fun userOf(token: String?): User? {
        val session = token?.let { sessions[it] } ?: return null
        if (session.expiresAt <= System.currentTimeMillis()) { sessions.remove(session.token); return null }
        return user(session.userId)?.takeIf { it.status }
    }

    fun createThirdPartyPayment(channel: String, amount: BigDecimal, onPaid: () -> Unit): ThirdPartyPayment =
        ThirdPartyPayment("${channel.uppercase()}${nextId()}", channel, amount, onPaid).also { payments[it.orderNo] = it }

    /** The user as the app's UserDto reads it: no password, plus the merchant the user runs. */
    fun userJson(user: User): JsonObject = JsonObject(
        json.encodeToJsonElement(user).jsonObject - "password" - "status" +
            listOfNotNull(list("merchants").firstOrNull { it.str("userId") == user.userId.toString() }?.let { "merchant" to it }),
    )

    /** One v2 quote per metal: public prices for guests, SVIP members get the per-gram discount of the config. */
    fun quotes(user: User?): JsonArray {
        val now = OffsetDateTime.now(CHINA).truncatedTo(ChronoUnit.SECONDS)
        val configs = seed["config"]?.jsonObject?.get("metalConfigs")?.jsonArray?.map { it.jsonObject }.orEmpty()
        return JsonArray(metalPrices.map { m ->
            val buy = money(m.baseBuyPrice) + money(m.markup)
            val recycle = money(m.baseSellPrice) + money(m.recycleAdjust)
            val high = money(m.baseHighPrice) + money(m.markup)
            val low = money(m.baseLowPrice) + money(m.markup)
            val discount = if (user?.svip == true) {
                configs.firstOrNull { it.str("metalType") == listOf("au", "pt", "ag").getOrNull(m.metalType - 1) }?.str("svipDiscountPerGram")?.let(::money)
            } else null
            val adjust = (discount ?: BigDecimal.ZERO).negate()
            buildJsonObject {
                put("metalType", m.metalType); put("metalCode", m.metalCode); put("metalName", m.metalName)
                put("protocolVersion", "v2"); put("quoteId", "Q${m.metalType}-${now.toEpochSecond()}")
                put("available", 1); put("displayFromCache", 0); put("mode", "realtime")
                put("sourceCode", "stub"); put("sourceName", "stub"); put("upstreamSource", "seed")
                put("quoteTime", now.toString()); put("calculatedTime", now.toString())
                put("expiresAt", now.plusSeconds(60).toString())
                put("baseBuyPrice", m.baseBuyPrice); put("baseSellPrice", m.baseSellPrice)
                put("baseHighPrice", m.baseHighPrice); put("baseLowPrice", m.baseLowPrice)
                put("sourceMarkup", m.markup); put("sourceRecycleAdjust", m.recycleAdjust)
                put("userBuyAdjust", adjust.text()); put("userRecycleAdjust", "0.00")
                put("finalBuyPrice", (buy + adjust).text()); put("finalRecyclePrice", recycle.text())
                put("publicFinalBuyPrice", buy.text()); put("publicFinalRecyclePrice", recycle.text())
                put("finalHighPrice", high.text()); put("finalLowPrice", low.text())
                put("publicFinalHighPrice", high.text()); put("publicFinalLowPrice", low.text())
                put("policyVersion", "1")
            }
        })
    }

    companion object {
        fun load(): State = State(loadSeed("seed.json"))
    }
}

fun money(text: String): BigDecimal = text.trim().toBigDecimal().setScale(2, RoundingMode.HALF_UP)
fun BigDecimal.text(): String = setScale(2, RoundingMode.HALF_UP).toPlainString()

// ── Envelopes ────────────────────────────────────────────────────────────────

suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

/** Business envelope {code, message, data}: success 200. */
suspend fun ApplicationCall.ok(data: JsonElement? = null, message: String = "success") =
    respondJson(buildJsonObject { put("code", 200); put("message", message); data?.let { put("data", it) } })

/** Business failure; 401 is the code the app reads as an expired session. */
/** The app's token header. */
const val AUTH_HEADER = "Authori-zation"

/** A seed data file of the server's resources. */
fun loadSeed(name: String): JsonObject =
    json.parseToJsonElement(
        requireNotNull(StubServer::class.java.getResourceAsStream("/$name")) { "$name missing" }.bufferedReader().use { it.readText() },
    ).jsonObject

/** The request's JSON body; an empty object when there is none. */
suspend fun ApplicationCall.body(): JsonObject =
    receiveText().takeIf { it.isNotBlank() }?.let { json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())

suspend fun ApplicationCall.fail(message: String, code: Int = 500) =
    respondJson(buildJsonObject { put("code", code); put("message", message) })

/** Live envelope {code, msg, data}: success 0. */
suspend fun ApplicationCall.liveOk(data: JsonElement) = respondJson(buildJsonObject {
    put("code", 0); put("msg", "ok"); put("data", data)
    put("timestamp", System.currentTimeMillis() / 1000); put("request_id", UUID.randomUUID().toString())
})

suspend fun ApplicationCall.liveFail(code: Int, msg: String) = respondJson(buildJsonObject {
    put("code", code); put("msg", msg)
    put("timestamp", System.currentTimeMillis() / 1000); put("request_id", UUID.randomUUID().toString())
})

/** IMS envelope: {code: 0, data} with HTTP 2xx; failures carry error_code and message with an HTTP error status. */
suspend fun ApplicationCall.imsOk(data: JsonObject) = respondJson(buildJsonObject { put("code", 0); put("data", data) })

suspend fun ApplicationCall.imsFail(status: HttpStatusCode, errorCode: String, message: String) =
    respondJson(buildJsonObject { put("code", status.value); put("error_code", errorCode); put("message", message) }, status)

/** A page as the app's page DTOs read it: list, page, limit, total, totalPage. */
fun page(items: List<JsonElement>, page: Int, limit: Int): JsonObject {
    val size = limit.coerceAtLeast(1)
    val from = ((page.coerceAtLeast(1) - 1) * size).coerceAtMost(items.size)
    return buildJsonObject {
        put("list", JsonArray(items.subList(from, (from + size).coerceAtMost(items.size))))
        put("page", page.coerceAtLeast(1)); put("limit", size); put("total", items.size)
        put("totalPage", (items.size + size - 1) / size)
    }
}

fun JsonObject.str(key: String): String? =
    (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.takeUnless { it is kotlinx.serialization.json.JsonNull }?.content
