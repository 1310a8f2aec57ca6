/*
 * Routes of the stand-in for the shop's backends, which can't be had here (see StubServer.kt): login
 * and session, user, uploads, agreements, config, home, usage reports and gold quotes on the business
 * port; the IMS token exchange; the go passport token; the live login.
 */
package com.garderex.stubserver

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private const val CODE_TTL_MS = 5 * 60 * 1000L

private val state get() = StubServer.state

/** The signed-in user, or null after answering the session-expired code. */
private suspend fun ApplicationCall.requireUser(): User? =
    state.userOf(request.headers[AUTH_HEADER]) ?: run { fail("登录已过期，请重新登录", 401); null }

private fun Route.getAuthed(path: String, handler: suspend ApplicationCall.(User) -> Unit) =
    get(path) { call.requireUser()?.let { call.handler(it) } }

private fun Route.postAuthed(path: String, handler: suspend ApplicationCall.(User) -> Unit) =
    post(path) { call.requireUser()?.let { call.handler(it) } }

/** Checks the code sendCode issued to [phone]; a used code is spent. */
private fun checkCode(phone: String, captcha: String?): String? {
    val issued = state.codes[phone] ?: return "请先获取验证码"
    if (issued.expiresAt <= System.currentTimeMillis()) return "验证码已过期"
    if (issued.code != captcha?.trim()) return "验证码错误"
    state.codes.remove(phone)
    return null
}

private fun loginData(user: User, type: String = "login") = buildJsonObject {
    put("token", state.openSession(user).token); put("uid", user.userId)
    put("nikeName", user.nickname); put("phone", user.phone); put("type", type)
}

private fun newUser(phone: String, password: String = ""): User =
    User(userId = state.nextId(), phone = phone, password = password, nickname = "用户${phone.takeLast(4)}")
        .also { state.users += it; log("new user ${it.userId} $phone") }

fun Application.businessApi() {
    install(WebSockets)
    routing {
        homeShopRoutes()
        route("/api/front") {
            authRoutes()
            userRoutes()
            homeRoutes()
            quoteRoutes()
            walletRoutes()
            accountRoutes()
            orderRoutes()
            shopRoutes()
            quoteRepositoryRoutes()
            goldRoutes()
            metalPickupRoutes()
            groupBuyRoutes()
            articleRoutes()
            programmeRoutes()
            userLiveRoutes()
        }
        get("/api/v2/index/brands") {
            call.ok(JsonArray(state.list("brands").filter { it.str("home") == "true" }.map { JsonObject(it - "home") }))
        }
        get("/uploads/{id}/{name}") {
            val upload = state.uploads[call.parameters["id"]] ?: return@get call.fail("文件不存在", 404)
            call.respondBytes(upload.bytes, upload.contentType)
        }
        messageRoutes()
        get("/static/{name}") { call.respondBytes(placeholder(call.parameters["name"].orEmpty()), ContentType.Image.PNG) }
        // IMS: the app token is exchanged for an IMS access token.
        post("/auth/user/exchange") {
            val user = state.userOf(call.request.headers["Authorization"])
                ?: return@post call.imsFail(HttpStatusCode.Unauthorized, "unauthorized", "登录已过期")
            val token = UUID.randomUUID().toString()
            val expires = Instant.now().plusSeconds(3600)
            state.imsTokens[token] = user.userId
            call.imsOk(buildJsonObject {
                put("subject_id", user.userId.toString()); put("access_token", token); put("expires_at", expires.toString())
            })
        }
    }
}

private fun Route.authRoutes() {
    post("sendCode") {
        val phone = call.request.queryParameters["phone"].orEmpty().trim()
        if (!Regex("^1\\d{10}$").matches(phone)) return@post call.fail("请输入正确的手机号")
        val code = (100000 + Random.nextInt(900000)).toString()
        state.codes[phone] = IssuedCode(code, System.currentTimeMillis() + CODE_TTL_MS)
        // The code is only written to the server log, so no SMS reaches the phone and tests read
        // the code from the log.
        log("sendCode $phone -> $code")
        call.ok(message = "发送成功")
    }
    post("login/mobile") {
        val body = call.body()
        val phone = body.str("phone").orEmpty().trim()
        checkCode(phone, body.str("captcha"))?.let { return@post call.fail(it) }
        val user = state.userByPhone(phone) ?: newUser(phone)
        if (!user.status) return@post call.fail("账号已注销")
        call.ok(loginData(user))
    }
    post("login") {
        val body = call.body()
        val user = state.userByPhone(body.str("account").orEmpty().trim())
        if (user == null || user.password.isEmpty() || user.password != body.str("password")) {
            return@post call.fail("账号或密码不正确")
        }
        if (!user.status) return@post call.fail("账号已注销")
        call.ok(loginData(user))
    }
    post("register") {
        val body = call.body()
        val phone = (body.str("account") ?: body.str("phone")).orEmpty().trim()
        val password = body.str("password").orEmpty()
        if (password.length < 6) return@post call.fail("密码至少 6 位")
        if (state.userByPhone(phone) != null) return@post call.fail("该手机号已注册")
        checkCode(phone, body.str("captcha"))?.let { return@post call.fail(it) }
        newUser(phone, password)
        call.ok(message = "注册成功")
    }
    post("register/reset") {
        val body = call.body()
        val phone = body.str("account").orEmpty().trim()
        val password = body.str("password").orEmpty()
        val user = state.userByPhone(phone) ?: return@post call.fail("账号不存在")
        if (password.length < 6) return@post call.fail("密码至少 6 位")
        checkCode(phone, body.str("captcha"))?.let { return@post call.fail(it) }
        user.password = password
        call.ok(message = "密码已重置")
    }
    // The real server asks WeChat for the user behind the code; no WeChat app issued one here.
    post("wechat/authorize/app/login") { call.fail("微信授权失败：code 无效") }
    get("logout") {
        call.request.headers[AUTH_HEADER]?.let { state.sessions.remove(it) }
        call.ok(message = "已退出")
    }
}

private fun Route.userRoutes() {
    getAuthed("user") { user -> ok(state.userJson(user)) }
    postAuthed("user/edit") { user ->
        val body = body()
        body.str("nickname")?.let { user.nickname = it }
        body.str("avatar")?.let { user.avatar = it }
        body.str("mark")?.let { user.mark = it }
        body.str("addres")?.let { user.addres = it }
        body.str("age")?.toIntOrNull()?.let { user.age = it }
        body.str("sex")?.toIntOrNull()?.let { user.sex = it }
        body.str("birthday")?.let { user.birthday = it }
        // Cancelling the account: it can't sign in again and its sessions end.
        if (body.str("status") == "false") {
            user.status = false
            state.sessions.values.removeIf { it.userId == user.userId }
            log("user ${user.userId} cancelled")
        }
        ok(message = "修改成功")
    }
    postAuthed("user/upload/image") { upload(it) }
    postAuthed("user/upload/file") { upload(it) }
}

private suspend fun ApplicationCall.upload(user: User) {
    var file: Pair<String, Upload>? = null
    var model = "user"
    receiveMultipart(formFieldLimit = 64L * 1024 * 1024).forEachPart { part ->
        when (part) {
            is PartData.FileItem -> file = (part.originalFileName ?: "file") to
                Upload(part.provider().toByteArray(), part.contentType ?: ContentType.Application.OctetStream)
            is PartData.FormItem -> if (part.name == "model") model = part.value
            else -> Unit
        }
        part.dispose()
    }
    val (name, upload) = file ?: return fail("请选择文件")
    val id = "${model}-${state.nextId()}"
    state.uploads[id] = upload
    log("upload by ${user.userId}: $name (${upload.bytes.size} bytes)")
    ok(buildJsonObject {
        put("url", "http://${request.origin.localAddress}:${request.origin.localPort}/uploads/$id/$name"); put("name", name)
    })
}

private fun Route.homeRoutes() {
    get("agreement/getone") {
        val name = call.request.queryParameters["name"].orEmpty()
        call.ok(state.list("agreements").firstOrNull { it.str("name") == name } ?: return@get call.fail("协议不存在"))
    }
    get("mini-program/config/info") { call.ok(state.seed.getValue("config")) }
    get("index") { call.ok(buildJsonObject { put("banner", JsonArray(state.list("banners"))) }) }
    // Usage reports: the token is optional, but a stale one is refused.
    post("app-usage/context") {
        val token = call.request.headers[AUTH_HEADER]
        if (token != null && state.userOf(token) == null) return@post call.fail("登录已过期，请重新登录", 401)
        val device = call.body()
        if (device.str("installationId").isNullOrBlank()) return@post call.fail("installationId 不能为空")
        val contextId = "ctx-${state.nextId()}"
        state.usageContexts[contextId] = device
        call.ok(buildJsonObject { put("contextId", contextId) })
    }
    post("app-usage/batch") {
        val token = call.request.headers[AUTH_HEADER]
        if (token != null && state.userOf(token) == null) return@post call.fail("登录已过期，请重新登录", 401)
        val segments = (call.body()["segments"] as? JsonArray).orEmpty()
        state.usageSegments.addAndGet(segments.size)
        call.ok(buildJsonObject { put("accepted", segments.size) })
    }
}

private fun Route.quoteRoutes() {
    getAuthed("gold/quote/v2/metals") { user -> ok(state.quotes(user)) }
    get("gold/quote/v2/public") { call.ok(state.quotes(null)) }
    postAuthed("gold/quote/v2/ws-ticket") { user ->
        val ticket = UUID.randomUUID().toString()
        state.quoteTickets[ticket] = user.userId
        ok(buildJsonObject { put("ticket", ticket); put("wsPath", "/api/front/ws/gold-quote/v2") })
    }
    // The signed-in socket takes a one-time ticket; the public one needs none.
    webSocket("ws/gold-quote/v2") {
        val user = call.request.queryParameters["ticket"]?.let { state.quoteTickets.remove(it) }?.let { state.user(it) }
            ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "invalid ticket"))
        pushQuotes(user)
    }
    webSocket("ws/gold-quote/v2/public") { pushQuotes(null) }
    // The chart's bar of the current period (Shanghai time) from the public quote: the final buy price, within the day's
    // final high and low (a minute bar is the price alone); the server keeps no price history.
    get("market/kline/final") {
        val q = call.request.queryParameters
        val metal = q["metal"].orEmpty()
        val period = q["period"].orEmpty()
        val quote = state.quotes(null).map { it.jsonObject }.firstOrNull { it.str("metalCode") == metal } ?: return@get call.fail("不支持的品种")
        val now = ZonedDateTime.now(CHINA)
        val start = when (period) {
            "1m" -> now.truncatedTo(ChronoUnit.MINUTES)
            "1d" -> now.truncatedTo(ChronoUnit.DAYS)
            "1w" -> now.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            "1M" -> now.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1)
            "1y" -> now.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1)
            else -> return@get call.fail("不支持的周期")
        }
        val buy = money(quote.str("publicFinalBuyPrice")!!)
        val dayHigh = money(quote.str("publicFinalHighPrice")!!).max(buy)
        val dayLow = money(quote.str("publicFinalLowPrice")!!).min(buy)
        val updatedAt = now.toInstant().toEpochMilli()
        fun prices(high: BigDecimal, low: BigDecimal) = buildJsonObject {
            put("open", buy.text()); put("high", high.text()); put("low", low.text()); put("close", buy.text()); put("updatedAt", updatedAt)
        }
        val bar = buildJsonObject { put("rawKey", metal); put("period", period); put("time", start.toInstant().toEpochMilli()) } +
            if (period == "1m") prices(buy, buy) else prices(dayHigh, dayLow)
        val summary = buildJsonObject {
            put("rawKey", metal); put("basis", "final_buy_price"); put("windowStart", updatedAt - 24 * 3600 * 1000L); put("windowEnd", updatedAt)
        } + prices(dayHigh, dayLow)
        call.ok(buildJsonObject {
            put("rawKey", metal); put("period", period); put("basis", "final_buy_price"); put("timezone", "Asia/Shanghai")
            put("bars", JsonArray(listOf(JsonObject(bar)))); put("summary24h", JsonObject(summary))
        })
    }
}

private suspend fun io.ktor.server.websocket.DefaultWebSocketServerSession.pushQuotes(user: User?) {
    val sender = launch {
        while (isActive) {
            send(Frame.Text(buildJsonObject { put("code", 200); put("data", state.quotes(user)) }.toString()))
            delay(StubServer.quotePushMs)
        }
    }
    for (frame in incoming) Unit
    sender.cancel()
}

private val placeholders = ConcurrentHashMap<String, ByteArray>()

/** A solid placeholder image, its colour taken from the name. */
private fun placeholder(name: String): ByteArray = placeholders.getOrPut(name) {
    val wide = name.startsWith("banner") || name.startsWith("live")
    val image = BufferedImage(if (wide) 750 else 300, 300, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
        color = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.45f, 0.85f)
        fillRect(0, 0, image.width, image.height); dispose()
    }
    ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** Go API: the quote passport token for the signed-in user. */
fun Application.goApi() {
    routing {
        post("/api/passport/token") {
            val body = call.body()
            val user = state.userOf(call.request.headers[AUTH_HEADER])
            if (user == null || user.userId.toString() != body.str("user_id") || user.phone != body.str("phone")) {
                return@post call.respondJson(buildJsonObject { put("code", 401); put("message", "用户校验失败") })
            }
            val token = UUID.randomUUID().toString()
            state.passportTokens[token] = user.userId
            call.respondJson(buildJsonObject {
                put("code", 0); put("data", buildJsonObject { put("token", token); put("expires_in", 3600) })
            })
        }
    }
}

/** Live API (prefix /api/v3/live): the app token is exchanged for a live token. */
fun Application.liveApi() {
    routing {
        liveRoutes()
        post("/api/v3/live/login/eb") {
            val user = state.userOf(call.body().str("eb_token")) ?: return@post call.liveFail(401, "登录已过期")
            val token = UUID.randomUUID().toString()
            val expireAt = System.currentTimeMillis() / 1000 + 7200
            state.liveTokens[token] = user.userId
            call.liveOk(buildJsonObject {
                put("live_token", token); put("expire_at", expireAt)
                put("merchant_approved", state.list("merchants").any { it.str("userId") == user.userId.toString() })
                val canLive = state.list("liveRooms").any { it.str("anchor_member_id") == user.userId.toString() }
                put("can_live", canLive)
                // An anchor also gets the anchor-centre token the anchor page is opened with.
                if (canLive) { put("anchor_token", UUID.randomUUID().toString()); put("anchor_expire_at", expireAt) }
            })
        }
    }
}
