/*
 * Stand-in for the shop's programme backends, which can't be had here (see StubServer.kt): the
 * custom factory (定制工厂: catalogue, orders that take their gold off the user's metal balance,
 * confirmation and payment after the factory has weighed the piece), the BeiMall (贝币商城: home,
 * sign-in, coupon exchanges that take their price off the user's bei coins and count among the good's sales,
 * deduction records),
 * the VIP ranking, membership and the join-us programmes. The catalogue comes from
 * seed-programme.json, BeiMall goods from seed.json's products; state lives in memory per server
 * start. Third-party payments stay unpaid; only test code may mark one paid.
 */
package com.garderex.stubserver

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private val PROGRAMME_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** Factory order status codes as the app reads them: 0 awaiting production, 1 awaiting confirmation, 3 awaiting shipment, 6 cancelled. */
private const val AWAITING_PRODUCTION = 0
private const val AWAITING_CONFIRMATION = 1
private const val AWAITING_SHIPMENT = 3
private const val CANCELLED = 6

/** Parent category of the BeiMall's categories in seed.json. */
private const val BEI_MALL_ROOT = "790"

/** Coupon categories of the BeiMall, exchanged at once: coupons and gold-bead coupons. */
private const val COUPON_CATEGORY = "792"
private const val GOLD_BEAD_CATEGORY = "829"

/** One custom factory order; status and the weighed values change as the order moves on. */
class FactoryOrder(
    val id: Long,
    val orderNo: String,
    val userId: Long,
    val product: JsonObject,
    val process: String,
    val processFeePerGram: BigDecimal,
    val weight: BigDecimal,
    val quantity: Int,
    val metalType: Int,
    val remark: String,
    val createTime: String,
) {
    @Volatile var status = AWAITING_PRODUCTION
    @Volatile var actualWeight: BigDecimal? = null
    @Volatile var expressType = 0
    @Volatile var payType = ""

    val material: BigDecimal get() = weight * BigDecimal(quantity)
    val estimatedFee: BigDecimal get() = (processFeePerGram * material).setScale(2, RoundingMode.HALF_UP)
    val actualFee: BigDecimal? get() = actualWeight?.let { (processFeePerGram * it).setScale(2, RoundingMode.HALF_UP) }
}

private class ProgrammeState {
    val seed: JsonObject = loadSeed("seed-programme.json")
    val factoryOrders = CopyOnWriteArrayList(list("factoryOrders").map { o ->
        FactoryOrder(
            o.str("id")!!.toLong(), o.str("orderNo")!!, o.str("userId")!!.toLong(), list("factoryProducts").first { it.str("id") == o.str("productId") },
            o.str("process")!!, o.str("processFeePerGram")!!.toBigDecimal(), o.str("weight")!!.toBigDecimal(), o.str("quantity")!!.toInt(),
            o.str("metalType")!!.toInt(), o.str("remark").orEmpty(), o.str("createTime")!!,
        ).apply { status = o.str("status")!!.toInt(); actualWeight = o.str("actualWeight")?.toBigDecimal() }
    })
    /** Per user: the days signed in a row and the last day signed. */
    val signs = ConcurrentHashMap<Long, Pair<Int, LocalDate>>()
    /** Bei coins spent per user: exchanges and order deductions, newest last. */
    val beiRecords = CopyOnWriteArrayList<JsonObject>()

    fun list(name: String): List<JsonObject> = seed[name]?.jsonArray?.map { it.jsonObject }.orEmpty()
}

private val programmeStates: MutableMap<State, ProgrammeState> = Collections.synchronizedMap(IdentityHashMap())
private val programme: ProgrammeState get() = programmeStates.getOrPut(StubServer.state) { ProgrammeState() }

private fun programmeNow(): String = LocalDateTime.now(CHINA).format(PROGRAMME_TIME)

private suspend fun ApplicationCall.programmeUser(): User? =
    StubServer.state.userOf(request.headers[AUTH_HEADER]) ?: run { fail("登录已过期，请重新登录", 401); null }

private fun Route.userGet(path: String, handler: suspend ApplicationCall.(User) -> Unit) =
    get(path) { call.programmeUser()?.let { call.handler(it) } }

private fun Route.userPost(path: String, handler: suspend ApplicationCall.(User) -> Unit) =
    post(path) { call.programmeUser()?.let { call.handler(it) } }

private fun FactoryOrder.toJson(): JsonObject = buildJsonObject {
    put("id", id); put("orderNo", orderNo); put("productId", product.str("id")?.toLong())
    put("productName", product.str("name")); put("productImage", product.str("image")); put("process", process)
    put("quantity", quantity); put("weight", material.toPlainString()); put("weightValue", "${material.toPlainString()}g")
    put("actualWeight", actualWeight?.toPlainString()); put("processFee", estimatedFee.text()); put("actualProcessFee", actualFee?.text())
    put("materialFee", "0.00"); put("totalAmount", (actualFee ?: estimatedFee).text())
    put("supplementMaterialWeight", actualWeight?.let { (it - material).max(BigDecimal.ZERO).toPlainString() })
    put("returnMaterialWeight", actualWeight?.let { (material - it).max(BigDecimal.ZERO).toPlainString() })
    put("status", status); put("statusDesc", ""); put("createTime", createTime)
}

/** Courier prices in yuan by express type, as the app's built-in list shows them; SVIP members pay half. */
internal fun courierPrice(expressType: Int, svip: Boolean): BigDecimal? {
    val base = when (expressType) { 2 -> BigDecimal(15); 3 -> BigDecimal(24); 4 -> BigDecimal.ZERO; else -> return null }
    return (if (svip) base.divide(BigDecimal(2)) else base).setScale(2, RoundingMode.HALF_UP)
}

/**
 * The factory weighs a produced order: its actual weight is set and it awaits the user's
 * confirmation. What the factory's back office does; test code only.
 */
fun weighFactoryOrder(orderNo: String, actualWeight: String): Boolean {
    val order = programme.factoryOrders.firstOrNull { it.orderNo == orderNo }?.takeIf { it.status == AWAITING_PRODUCTION } ?: return false
    order.actualWeight = actualWeight.toBigDecimal()
    order.status = AWAITING_CONFIRMATION
    return true
}

private fun beiMallProducts(): List<JsonObject> {
    val categories = StubServer.state.list("categories").filter { it.str("pid") == BEI_MALL_ROOT }.mapNotNull { it.str("id") }
    return StubServer.state.list("products").filter { p -> p.str("cateId").orEmpty().split(",").any { it in categories } }
}

fun Route.programmeRoutes() {
    factoryRoutes()
    beiMallRoutes()
    rankingRoutes()
    membershipRoutes()
    joinUsRoutes()
}

private fun Route.factoryRoutes() {
    get("custom/factory/category/list") { call.ok(JsonArray(programme.list("factoryCategories"))) }
    get("custom/factory/product/list") {
        val categoryId = call.request.queryParameters["categoryId"]
        call.ok(JsonArray(programme.list("factoryProducts").filter { categoryId == null || it.str("categoryId") == categoryId }))
    }
    get("custom/factory/product/detail/{id}") {
        val product = programme.list("factoryProducts").firstOrNull { it.str("id") == call.parameters["id"] }
            ?: return@get call.fail("定制商品不存在")
        call.ok(product)
    }
    // The order's gold (weight × quantity) is taken off the user's metal balance at once.
    userPost("custom/factory/order/create") { user ->
        val body = body()
        val product = programme.list("factoryProducts").firstOrNull { it.str("id") == body.str("productId") }
            ?: return@userPost fail("定制商品不存在")
        val metalType = when (product.str("metalType")?.lowercase()) { "au" -> 1; "ag" -> 2; "pt" -> 3; else -> return@userPost fail("金属类型异常") }
        val weight = body.str("weight")?.toBigDecimalOrNull()?.setScale(3, RoundingMode.DOWN)?.takeIf { it > BigDecimal.ZERO }
            ?: return@userPost fail("商品克重异常")
        val min = product.str("minWeight")?.toBigDecimalOrNull()
        val max = product.str("maxWeight")?.toBigDecimalOrNull()
        if (product.str("weightInputType") == "1" && ((min != null && weight < min) || (max != null && weight > max))) {
            return@userPost fail("金重需在$min-${max}g之间")
        }
        val quantity = body.str("quantity")?.toIntOrNull()?.takeIf { it in 1..100 } ?: return@userPost fail("商品数量异常")
        val fee = body.str("processFeePerGram")?.toBigDecimalOrNull() ?: return@userPost fail("请选择工艺")
        val id = StubServer.state.nextId()
        val order = FactoryOrder(
            id = id, orderNo = "CF$id", userId = user.userId, product = product, process = body.str("process").orEmpty(),
            processFeePerGram = fee, weight = weight, quantity = quantity, metalType = metalType,
            remark = body.str("remark").orEmpty(), createTime = programmeNow(),
        )
        val taken = synchronized(wallet) {
            if (wallet.metal(user.userId, metalType) < order.material) false
            else { wallet.addMetal(user.userId, metalType, order.material.negate()); true }
        }
        if (!taken) return@userPost fail("账户余料不足")
        wallet.recordMetal(user.userId, metalType, "outbound", "定制加工", order.material, pm = 0)
        programme.factoryOrders += order
        log("factory order ${order.orderNo} user ${user.userId} ${order.material}g")
        ok(JsonPrimitive(order.orderNo))
    }
    userGet("custom/factory/order/detail/no/{no}") { user ->
        val order = programme.factoryOrders.firstOrNull { it.userId == user.userId && it.orderNo == parameters["no"] }
            ?: return@userGet fail("订单不存在")
        ok(order.toJson())
    }
    userGet("custom/factory/order/detail/{id}") { user ->
        val order = programme.factoryOrders.firstOrNull { it.userId == user.userId && it.id.toString() == parameters["id"] }
            ?: return@userGet fail("订单不存在")
        ok(order.toJson())
    }
    userGet("custom/factory/order/my/list") { user ->
        val q = request.queryParameters
        val status = q["status"]?.toIntOrNull()
        val mine = programme.factoryOrders.filter { it.userId == user.userId && (status == null || it.status == status) }.reversed()
        ok(page(mine.map { it.toJson() }, q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 10))
    }
    // Only an order not yet produced can be cancelled; its gold goes back to the metal balance.
    userPost("custom/factory/order/cancel/{id}") { user ->
        val order = programme.factoryOrders.firstOrNull { it.userId == user.userId && it.id.toString() == parameters["id"] }
            ?: return@userPost fail("订单不存在")
        val cancelled = synchronized(order) { (order.status == AWAITING_PRODUCTION).also { if (it) order.status = CANCELLED } }
        if (!cancelled) return@userPost fail("当前状态不可取消")
        wallet.addMetal(user.userId, order.metalType, order.material)
        wallet.recordMetal(user.userId, order.metalType, "inbound", "定制取消", order.material, pm = 1)
        ok()
    }
    // The weighed order is paid: the process fee plus the courier, by balance at once or through a third party (unpaid).
    userPost("custom/factory/order/confirm/payment") { user ->
        val body = body()
        val order = programme.factoryOrders.firstOrNull { it.userId == user.userId && it.id.toString() == body.str("orderId") }
            ?: return@userPost fail("订单不存在")
        if (order.status != AWAITING_CONFIRMATION) return@userPost fail("订单当前不可支付")
        val expressType = body.str("expressType")?.toIntOrNull() ?: 0
        val courier = courierPrice(expressType, user.svip) ?: return@userPost fail("暂无可用快递方式")
        if (account.addresses.none { it.str("id") == body.str("addressId") && it.str("userId") == user.userId.toString() }) {
            return@userPost fail("请选择收货地址")
        }
        if ((body.str("integralDeductionCount")?.toIntOrNull() ?: 0) != 0) return@userPost fail("当前订单暂不可使用贝币抵扣")
        val amount = (order.actualFee ?: order.estimatedFee) + courier
        order.expressType = expressType
        when (val payType = body.str("payType").orEmpty()) {
            "yue" -> {
                val paid = synchronized(user) {
                    val balance = money(user.nowMoney)
                    (balance >= amount && order.status == AWAITING_CONFIRMATION).also { enough ->
                        if (enough) { user.nowMoney = (balance - amount).text(); order.status = AWAITING_SHIPMENT; order.payType = "yue" }
                    }
                }
                if (!paid) return@userPost fail("余额不足")
                ok(buildJsonObject { put("orderNo", order.orderNo); put("payType", "yue"); put("alipayRequest", "") })
            }
            "alipay", "weixin", "weixinApp" -> {
                val payment = StubServer.state.createThirdPartyPayment(payType, amount) {
                    order.status = AWAITING_SHIPMENT; order.payType = payType
                }
                StubServer.state.payments[order.orderNo] = payment
                ok(buildJsonObject {
                    put("orderNo", order.orderNo); put("payType", payType)
                    // This alipayRequest is a fixed, unsigned string with the bare order number as
                    // biz_content and the amount beside it. Alipay's app SDK instead takes a
                    // signed order string whose biz_content is JSON carrying the trade number and
                    // total amount, so no real Alipay payment can start from this one.
                    put("alipayRequest", if (payType == "alipay") "app_id=stub&biz_content=${order.orderNo}&total_amount=${amount.text()}" else "")
                })
            }
            else -> fail("暂不支持该支付方式")
        }
    }
}

private fun Route.beiMallRoutes() {
    get("index/product/backup/5") {
        val q = call.request.queryParameters
        val categories = StubServer.state.list("categories").filter { it.str("pid") == BEI_MALL_ROOT }
        val paged = page(beiMallProducts().map(::withExchanges), q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 20)
        call.ok(buildJsonObject {
            put("productList", buildJsonObject { put("list", paged.getValue("list")) })
            put("secondLevelCategories", JsonArray(categories))
        })
    }
    // The sign-in state: days in a row (broken by a missed day) and whether today is signed.
    userPost("user/sign/user") { user ->
        val (days, last) = programme.signs[user.userId] ?: (0 to LocalDate.MIN)
        val today = LocalDate.now(CHINA)
        ok(buildJsonObject {
            put("sumSignDay", if (last == today || last == today.minusDays(1)) days else 0)
            put("integral", user.integral); put("isDaySign", if (last == today) 1 else 0)
        })
    }
    // One sign-in a day earns the configured bei coins.
    userGet("user/sign/integral") { user ->
        val today = LocalDate.now(CHINA)
        val reward = programme.seed.str("signReward")!!.toInt()
        val signed = synchronized(user) {
            val (days, last) = programme.signs[user.userId] ?: (0 to LocalDate.MIN)
            if (last == today) false
            else {
                programme.signs[user.userId] = (if (last == today.minusDays(1)) days + 1 else 1) to today
                user.integral += reward
                true
            }
        }
        if (!signed) return@userGet fail("今日已签到")
        ok()
    }
    userPost("pay/purchaseCouponProduct") { user -> exchange(user, COUPON_CATEGORY) }
    userPost("pay/purchaseJzCouponProduct") { user -> exchange(user, GOLD_BEAD_CATEGORY) }
    userGet("user/integral/deduction/records") { user ->
        val q = request.queryParameters
        val orders = StubServer.state.orderBook.orders.filter { it.userId == user.userId && it.integralUsed > 0 }.map { o ->
            buildJsonObject {
                put("id", o.id); put("sceneName", "商城订单"); put("orderNo", o.orderNo); put("integralCount", o.integralUsed)
                put("deductionAmount", o.integralFee.text()); put("createTime", o.payTime ?: o.createTime); put("status", 1)
            }
        }
        val mine = (programme.beiRecords.filter { it.str("userId") == user.userId.toString() } + orders)
            .sortedByDescending { it.str("createTime") }
        ok(page(mine, q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 20))
    }
}

/**
 * A coupon product of [category] is exchanged: its price in bei coins leaves the balance, its stock drops by one and
 * the user is issued the coupon the product names (`couponId`, a template of seed-order.json's coupons).
 */
private suspend fun ApplicationCall.exchange(user: User, category: String) {
    val productId = body().str("productId")
    val product = beiMallProducts().firstOrNull { it.str("id") == productId && it.str("cateId").orEmpty().split(",").contains(category) }
        ?: return fail("商品不存在")
    val book = StubServer.state.orderBook
    val coupon = product.str("couponId")?.toLongOrNull()?.let { book.template(it) } ?: return fail("优惠券不存在")
    val price = product.str("price")!!.toBigDecimal().toInt()
    if (exchangedCount(productId!!) >= (product.str("stock")?.toInt() ?: 0)) return fail("商品已兑完")
    val paid = synchronized(user) { (user.integral >= price).also { if (it) user.integral -= price } }
    if (!paid) return fail("贝币余额不足")
    programme.beiRecords += buildJsonObject {
        put("id", StubServer.state.nextId()); put("userId", user.userId); put("productId", productId)
        put("sceneName", "兑换${product.str("storeName")}"); put("orderNo", "BE${StubServer.state.nextId()}")
        put("integralCount", price); put("deductionAmount", "0.00"); put("createTime", programmeNow()); put("status", 1)
    }
    book.issue(user.userId, coupon)
    log("bei-mall exchange user ${user.userId} product $productId -$price")
    ok()
}

private fun exchangedCount(productId: String): Int = programme.beiRecords.count { it.str("productId") == productId }

/** A product as listed: its sales (the 已兑 count of a BeiMall good) raised by the exchanges made of it. */
internal fun withExchanges(p: JsonObject): JsonObject =
    JsonObject(p + ("sales" to JsonPrimitive((p.str("sales")?.toInt() ?: 0) + exchangedCount(p.str("id").orEmpty()))))

private fun Route.rankingRoutes() {
    // Users ranked by experience, highest first; ties keep the older account first.
    fun ranked(): List<User> = StubServer.state.users.filter { it.status }.sortedWith(compareByDescending<User> { it.experience }.thenBy { it.userId })
    fun User.rankJson() = buildJsonObject {
        put("uid", userId); put("nickname", nickname); put("avatar", avatar); put("level", level); put("experience", experience)
    }
    get("user/viptop") {
        val q = call.request.queryParameters
        val paged = page(ranked().map { it.rankJson() }, q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 20)
        call.ok(buildJsonObject { put("list", paged.getValue("list")); put("total", paged.getValue("total")) })
    }
    get("user/viptop3") { call.ok(JsonArray(ranked().take(3).map { it.rankJson() })) }
    userGet("user/viptop/current") { user ->
        val all = ranked()
        val rank = all.indexOfFirst { it.userId == user.userId } + 1
        val tenth = all.getOrNull(9)?.experience ?: all.lastOrNull()?.experience ?: 0
        ok(buildJsonObject {
            put("rank", rank); put("experience", user.experience); put("topTenExperience", tenth)
            put("distanceToTopTen", if (rank in 1..10) 0 else (tenth - user.experience + 1).coerceAtLeast(0))
            put("eligible", user.experience > 0)
        })
    }
}

/** The SVIP expiry of [user] in epoch ms, or null when the user has none. */
private fun svipExpiryMs(user: User): Long? =
    user.svipExpireTime?.let { LocalDateTime.parse(it, PROGRAMME_TIME).atZone(CHINA).toInstant().toEpochMilli() }

/** Whether [user] is an SVIP member now: the flag is set and the expiry, if any, is still ahead. */
private fun svipActive(user: User): Boolean = user.svip && (svipExpiryMs(user)?.let { it > System.currentTimeMillis() } ?: true)

private fun Route.membershipRoutes() {
    userGet("membership") { user ->
        ok(buildJsonObject { put("isSvip", svipActive(user)); put("expiryAtMs", svipExpiryMs(user)) })
    }
    get("svip/price") { call.ok(JsonPrimitive(programme.seed.str("svipPrice")!!)) }
    get("user/level/benefits") { call.ok(JsonArray(programme.list("vipLevelBenefits"))) }
    // A year of SVIP at the server's price, paid through a third party (unpaid until its callback);
    // the year runs on from a still-running membership.
    userPost("svip/buy") { user ->
        val body = body()
        val price = money(programme.seed.str("svipPrice")!!)
        if (body.str("price")?.toBigDecimalOrNull()?.compareTo(price) != 0) return@userPost fail("会员价格已变动，请刷新后重试")
        val payType = body.str("payType").orEmpty()
        if (payType != "alipay" && payType != "yike") return@userPost fail("暂不支持该支付方式")
        val payment = StubServer.state.createThirdPartyPayment(payType, price) {
            synchronized(user) {
                val from = svipExpiryMs(user)?.takeIf { svipActive(user) }?.let { java.time.Instant.ofEpochMilli(it).atZone(CHINA).toLocalDateTime() }
                    ?: LocalDateTime.now(CHINA)
                user.svip = true
                user.svipExpireTime = from.plusYears(1).format(PROGRAMME_TIME)
            }
            log("svip paid user ${user.userId} until ${user.svipExpireTime}")
        }
        ok(buildJsonObject {
            put("status", false); put("payType", payType); put("orderNo", payment.orderNo); put("actualPayAmount", price.text())
            // As with the factory payment, this alipayRequest is an unsigned placeholder rather
            // than the signed order string, with JSON biz_content, that Alipay's app SDK expects.
            put("alipayRequest", if (payType == "alipay") "app_id=stub&biz_content=${payment.orderNo}&total_amount=${price.text()}" else "")
        })
    }
}

// ── Join-us programmes: the recommender (推荐官), the purchasing agent (代购) and merchant settle-in ──

/**
 * Join-us state of one server start: promoter withdrawals, daigou applications and merchant
 * applications per user. Promoters, their invitees and commissions, the merchant categories and
 * the daigou incomes come from seed-programme.json.
 */
private class JoinUsState {
    val withdrawals = CopyOnWriteArrayList<JsonObject>()
    val daigou = ConcurrentHashMap<Long, JsonObject>(
        programme.list("daigouApplications").associateBy { it.str("userId")!!.toLong() },
    )
    val merchants = ConcurrentHashMap<Long, JsonObject>()
}

private val joinUsStates: MutableMap<State, JoinUsState> = Collections.synchronizedMap(IdentityHashMap())
private val joinUs: JoinUsState get() = joinUsStates.getOrPut(StubServer.state) { JoinUsState() }

private fun promoterOf(user: User): JsonObject? = programme.list("promoters").firstOrNull { it.str("userId") == user.userId.toString() }

/** The users [inviterId] brought in with their invite code, and when each registered. */
private fun invitees(inviterId: Long): List<Pair<User, String>> = programme.list("promoterInvites")
    .filter { it.str("inviterId") == inviterId.toString() }
    .mapNotNull { invite -> StubServer.state.user(invite.str("userId")!!.toLong())?.let { it to invite.str("registerTime").orEmpty() } }

private fun commissions(userId: Long): List<JsonObject> = programme.list("promoterIncomes").filter { it.str("userId") == userId.toString() }

private fun withdrawalsOf(userId: Long): List<JsonObject> = joinUs.withdrawals.filter { it.str("userId") == userId.toString() }

/** The promoter wallet: every commission in, every withdrawal (status 0 while under review) out. */
private fun promoterBalance(userId: Long): BigDecimal =
    commissions(userId).sumOf { money(it.str("amount")!!) } - withdrawalsOf(userId).sumOf { money(it.str("amount")!!) }

private fun List<JsonObject>.earnedOn(day: LocalDate): String =
    filter { it.str("createTime").orEmpty().startsWith(day.toString()) }.sumOf { money(it.str("amount")!!) }.text()

private fun maskedPhone(phone: String): String = if (phone.length == 11) phone.take(3) + "****" + phone.takeLast(4) else phone

/** A daigou application is approved once reviewed (status 2) with audit status 1; 0 is a rejection. */
private fun JsonObject.daigouApproved(): Boolean = str("status") == "2" && str("auditStatus") == "1"

/** The back office reviews a pending daigou application. Test code only. */
fun reviewDaigouApplication(userId: Long, approved: Boolean, remark: String = ""): Boolean {
    val application = joinUs.daigou[userId]?.takeIf { it.str("status") == "1" } ?: return false
    joinUs.daigou[userId] = JsonObject(application + buildJsonObject {
        put("status", 2); put("statusName", if (approved) "已入驻" else "审核未通过"); put("auditStatus", if (approved) 1 else 0)
        put("auditStatusName", if (approved) "审核通过" else "审核驳回"); put("auditRemark", remark)
    })
    return true
}

/** The back office reviews a pending merchant application: 1 approved, 2 rejected with [message]. Test code only. */
fun reviewMerchantApplication(userId: Long, approved: Boolean, message: String = ""): Boolean {
    val record = joinUs.merchants[userId]?.takeIf { it.str("merchantStatus") == "0" } ?: return false
    joinUs.merchants[userId] = JsonObject(record + buildJsonObject { put("merchantStatus", if (approved) 1 else 2); put("approveMsg", message) })
    return true
}

private fun Route.joinUsRoutes() {
    promoterRoutes()
    daigouRoutes()
    merchantSettleRoutes()
}

private fun Route.promoterRoutes() {
    userGet("promoter/dashboard") { user ->
        val promoter = promoterOf(user) ?: return@userGet fail("您还不是推荐官")
        val invitees = invitees(user.userId)
        val month = LocalDate.now(CHINA).toString().take(7)
        val commissions = commissions(user.userId)
        val balance = promoterBalance(user.userId).text()
        ok(buildJsonObject {
            put("totalCommission", commissions.sumOf { money(it.str("amount")!!) }.text())
            put("todayIncome", commissions.earnedOn(LocalDate.now(CHINA))); put("yesterdayIncome", commissions.earnedOn(LocalDate.now(CHINA).minusDays(1)))
            put("walletBalance", balance); put("withdrawableBalance", balance); put("minWithdrawAmount", promoter.str("minWithdrawAmount"))
            put("vipThisMonth", invitees.count { (u, time) -> u.vip && time.startsWith(month) }); put("vipTotal", invitees.count { it.first.vip })
            put("svipCountThisMonth", invitees.count { (u, time) -> u.svip && time.startsWith(month) }); put("svipCountTotal", invitees.count { it.first.svip })
            put("totalInviteCount", invitees.size); put("inviteCode", promoter.str("inviteCode"))
            put("usageInstructions", "复制邀请码分享给好友，好友通过邀请码注册即可获得奖励")
            put("promoterLevel", promoter.str("promoterLevel")?.toInt()); put("promoterTime", promoter.str("promoterTime"))
        })
    }
    userGet("promoter/invites") { user ->
        if (promoterOf(user) == null) return@userGet fail("您还不是推荐官")
        val q = request.queryParameters
        val rows = invitees(user.userId).sortedByDescending { it.second }.map { (u, time) ->
            buildJsonObject { put("nickname", u.nickname); put("phone", maskedPhone(u.phone)); put("avatar", u.avatar.orEmpty()); put("registerTime", time) }
        }
        ok(page(rows, q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 20))
    }
    // The wallet ledger: commissions in (type 1) and withdrawals out (type 2), each with the balance after it, newest first.
    userGet("promoter/wallet/records") { user ->
        if (promoterOf(user) == null) return@userGet fail("您还不是推荐官")
        val q = request.queryParameters
        val entries = (commissions(user.userId).map { Triple(it.str("createTime")!!, money(it.str("amount")!!), it.str("remark")!!) } +
            withdrawalsOf(user.userId).map { Triple(it.str("createTime")!!, money(it.str("amount")!!).negate(), "提现") }).sortedBy { it.first }
        var balance = BigDecimal.ZERO
        val rows = entries.map { (time, amount, remark) ->
            balance += amount
            buildJsonObject {
                put("remark", remark); put("amount", amount.text()); put("balance", balance.text())
                put("type", if (amount.signum() < 0) 2 else 1); put("createTime", time)
            }
        }.reversed()
        ok(page(rows, q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 20))
    }
    userGet("promoter/wallet/withdraw/records") { user ->
        if (promoterOf(user) == null) return@userGet fail("您还不是推荐官")
        val q = request.queryParameters
        ok(page(withdrawalsOf(user.userId).reversed().map { JsonObject(it - "userId") }, q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 20))
    }
    // A withdrawal leaves the wallet at once and waits for review; it must reach the minimum and fit the balance.
    userPost("promoter/wallet/withdraw") { user ->
        val promoter = promoterOf(user) ?: return@userPost fail("您还不是推荐官")
        val amount = body().str("amount")?.toBigDecimalOrNull()
            ?.takeIf { it > BigDecimal.ZERO && it.stripTrailingZeros().scale() <= 2 } ?: return@userPost fail("提现金额格式不正确")
        if (amount < money(promoter.str("minWithdrawAmount")!!)) return@userPost fail("提现金额不能小于最低提现金额")
        val taken = synchronized(joinUs) {
            (promoterBalance(user.userId) >= amount).also { enough ->
                if (enough) joinUs.withdrawals += buildJsonObject {
                    put("userId", user.userId); put("amount", amount.text()); put("status", 0)
                    put("createTime", programmeNow()); put("auditTime", ""); put("rejectReason", "")
                }
            }
        }
        if (!taken) return@userPost fail("可提现余额不足")
        log("promoter withdraw user ${user.userId} ${amount.text()}")
        ok()
    }
}

private fun Route.daigouRoutes() {
    userGet("join-team/application/detail/user-role") { user ->
        if (request.queryParameters["roleType"] != "1") return@userGet fail("暂不支持该角色")
        joinUs.daigou[user.userId]?.let { ok(JsonObject(it - "userId" - "depositPaidAmount" - "guaranteeAmount")) } ?: ok()
    }
    // A new application, or one again after a rejection, waits for review; a pending or approved one stands.
    userPost("join-team/application/submit") { user ->
        val body = body()
        if (body.str("roleType") != "1") return@userPost fail("暂不支持该角色")
        val reason = body.str("applyReason").orEmpty().trim()
        if (reason.isEmpty()) return@userPost fail("申请理由不能为空")
        if (reason.length > 150) return@userPost fail("申请理由不能超过150字")
        val submitted = synchronized(joinUs) {
            val current = joinUs.daigou[user.userId]
            when {
                current?.str("status") == "1" -> "申请审核中，请勿重复提交"
                current?.daigouApproved() == true -> "您已是代购，无需重复申请"
                else -> {
                    joinUs.daigou[user.userId] = buildJsonObject {
                        put("userId", user.userId); put("status", 1); put("statusName", "审核中"); put("auditStatusName", "")
                        put("auditRemark", ""); put("applyReason", reason)
                        put("depositPaidAmount", "0.00"); put("guaranteeAmount", "5000.00")
                    }
                    null
                }
            }
        }
        submitted?.let { return@userPost fail(it) }
        log("daigou application by ${user.userId}")
        ok()
    }
    // An approved agent's figures, from the commissions of the orders bought for others.
    userGet("daigou/detail/{uid}") { user ->
        if (parameters["uid"] != user.userId.toString()) return@userGet fail("无权查看")
        val application = joinUs.daigou[user.userId]?.takeIf { it.daigouApproved() } ?: return@userGet fail("您还不是代购")
        val incomes = programme.list("daigouIncomes").filter { it.str("userId") == user.userId.toString() }
        val month = incomes.filter { it.str("createTime").orEmpty().startsWith(LocalDate.now(CHINA).toString().take(7)) }
        val paid = money(application.str("depositPaidAmount")!!)
        val guarantee = money(application.str("guaranteeAmount")!!)
        ok(buildJsonObject {
            put("totalCommission", incomes.sumOf { money(it.str("amount")!!) }.text())
            put("todayIncome", incomes.earnedOn(LocalDate.now(CHINA))); put("yesterdayIncome", incomes.earnedOn(LocalDate.now(CHINA).minusDays(1)))
            put("monthlyOrders", month.map { it.str("orderId") }.distinct().size); put("monthlyAmount", month.sumOf { money(it.str("orderAmount")!!) }.text())
            put("totalOrders", incomes.map { it.str("orderId") }.distinct().size); put("totalAmount", incomes.sumOf { money(it.str("orderAmount")!!) }.text())
            put("ratingCount", 0); put("averageRating", "0"); put("depositPaidAmount", paid.text()); put("guaranteeAmount", guarantee.text())
            put("depositProgressPercent", if (guarantee.signum() == 0) 100 else paid.multiply(BigDecimal(100)).divide(guarantee, 0, RoundingMode.DOWN).toInt().coerceAtMost(100))
        })
    }
    userGet("daigou/income-detail/list") { user ->
        if (joinUs.daigou[user.userId]?.daigouApproved() != true) return@userGet fail("您还不是代购")
        val q = request.queryParameters
        val rows = programme.list("daigouIncomes").filter { it.str("userId") == user.userId.toString() }
            .sortedByDescending { it.str("createTime") }.map { JsonObject(it - "userId" - "orderAmount") }
        ok(page(rows, q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 20))
    }
}

private fun Route.merchantSettleRoutes() {
    get("sbmerchant/category/list") { call.ok(JsonArray(programme.list("merchantCategories"))) }
    userGet("merchant/record") { user -> joinUs.merchants[user.userId]?.let { ok(JsonObject(it - "userId")) } ?: ok() }
    // A real-named user applies with the code sent to the contact phone; a rejected application (status 2) may be sent again under its id.
    userPost("merchant/apply") { user ->
        val body = body()
        if (!user.realNameVerified) return@userPost fail("请先完成实名认证")
        val phone = body.str("merchantPhone").orEmpty().trim()
        val type = body.str("merchantType")?.toIntOrNull()?.takeIf { it in 0..1 } ?: return@userPost fail("请选择商家类型")
        val categories = body["categoryIds"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()
        val known = programme.list("merchantCategories").mapNotNull { it.str("id")?.toLong() }
        val images = listOfNotNull(body.str("idCardFront"), body.str("idCardBack"), body.str("merchantLicenseImg").takeIf { type == 1 })
        val invalid = when {
            body.str("merchantName").isNullOrBlank() -> "请输入商家姓名"
            !Regex("^1[3-9]\\d{9}$").matches(phone) -> "请输入11位手机号码"
            listOf("cardId", "bankCardNumber", "bankCardBank", "bankCode").any { body.str(it).isNullOrBlank() } -> "请填写完整的入驻信息"
            type == 1 && body.str("merchantLicenseCode").isNullOrBlank() -> "请输入营业执照编码"
            images.size < (if (type == 1) 3 else 2) || images.any { !joinUsUpload(it) } -> "请上传证件照片"
            categories.isEmpty() || categories.any { it !in known } -> "请选择经营类目"
            else -> null
        }
        invalid?.let { return@userPost fail(it) }
        val issued = StubServer.state.codes[phone]
        if (issued == null || issued.expiresAt <= System.currentTimeMillis() || issued.code != body.str("captcha")?.trim()) {
            return@userPost fail("验证码错误或已过期")
        }
        val refused = synchronized(joinUs) {
            val current = joinUs.merchants[user.userId]
            when {
                current?.str("merchantStatus") == "0" -> "申请审核中，请勿重复提交"
                current?.str("merchantStatus") == "1" -> "您已入驻成功"
                current != null && body.str("id") != current.str("id") -> "申请记录不存在"
                else -> {
                    StubServer.state.codes.remove(phone)
                    joinUs.merchants[user.userId] = buildJsonObject {
                        put("id", current?.str("id")?.toLong() ?: StubServer.state.nextId()); put("userId", user.userId)
                        put("merchantType", type); put("merchantName", body.str("merchantName")!!.trim()); put("merchantPhone", phone)
                        listOf("cardId", "idCardFront", "idCardBack", "bankCardNumber", "bankCardBank", "bankCode", "merchantRemark")
                            .forEach { put(it, body.str(it).orEmpty()) }
                        put("merchantLicenseCode", if (type == 1) body.str("merchantLicenseCode") else null)
                        put("merchantLicenseImg", if (type == 1) body.str("merchantLicenseImg") else null)
                        put("categoryIds", categories.joinToString(",")); put("merchantStatus", 0); put("approveMsg", "")
                    }
                    null
                }
            }
        }
        refused?.let { return@userPost fail(it) }
        log("merchant application by ${user.userId}")
        ok()
    }
}

/** True when [url] names a file uploaded to this server. */
private fun joinUsUpload(url: String): Boolean =
    Regex("/uploads/([^/]+)/").find(url)?.groupValues?.get(1)?.let { StubServer.state.uploads.containsKey(it) } == true
