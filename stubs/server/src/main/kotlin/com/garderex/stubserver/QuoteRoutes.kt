/*
 * Stand-in for the shop's metal-trading backend, which can't be had here (see StubServer.kt): level
 * benefits on the quotes, lock-price orders and the transfer voucher that settles one, recycle
 * orders (ship, inspect report, close position at the live price) and postal / no-logistics gold
 * deposits with their postage (an Alipay payment that stays unpaid unless test code calls
 * StubServer.markPaid). State lives in memory per server start; seed-quote.json holds the level
 * benefits, the lock time and the postage.
 */
package com.garderex.stubserver

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private val QUOTE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun timeText(ms: Long): String =
    LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), CHINA).format(QUOTE_TIME)

/** Lock statuses as the order centre reads them. */
private const val LOCK_LOCKED = 0
private const val LOCK_REVIEW = 1
private const val LOCK_EXPIRED = 2
private const val LOCK_CANCELLED = 3
private const val LOCK_DONE = 4

class LockOrder(
    val id: Long, val userId: Long, val orderNo: String, val metalType: Int, val grams: Int,
    val pricePerGram: BigDecimal, val createdAtMs: Long, val expiryAtMs: Long, val accumulateType: Int,
) {
    @Volatile var status = LOCK_LOCKED
    @Volatile var voucher: JsonObject? = null

    fun currentStatus(now: Long = System.currentTimeMillis()): Int =
        if (status == LOCK_LOCKED && expiryAtMs <= now) LOCK_EXPIRED else status
}

class RecycleOrder(val id: Long, val userId: Long, val orderNo: String, val metalType: Int, val weight: BigDecimal, val images: List<String>) {
    @Volatile var status = 1
    @Volatile var expressNo = ""
    @Volatile var closeWeight: BigDecimal = BigDecimal.ZERO
    @Volatile var closeAmount: BigDecimal? = null
    val createTime: String = timeText(System.currentTimeMillis())
}

class DepositOrder(
    val id: Long, val userId: Long, val orderNo: String, val metals: JsonArray, val expressNo: String, val images: List<String>,
    val createTime: String = timeText(System.currentTimeMillis()),
    /** The warehouse's inspection as the app reads it: goldBalances, inspectionImage, inspectorNickname, inspectionTime. */
    val inspection: JsonObject = JsonObject(emptyMap()),
) {
    @Volatile var status = 0
    @Volatile var payment: ThirdPartyPayment? = null
}

/** The metal-trading state of one server start. */
class QuoteState(seed: JsonObject) {
    val levels: List<JsonObject> = seed["levels"]?.jsonArray?.map { it.jsonObject }.orEmpty()
    val lockMs: Long = (seed.str("lockMinutes")?.toLong() ?: 15) * 60_000
    val postage: BigDecimal = money(seed.str("postagePerOrder") ?: "0")
    val locks = CopyOnWriteArrayList<LockOrder>()
    val recycles = CopyOnWriteArrayList<RecycleOrder>()
    val deposits = CopyOnWriteArrayList(seed["deposits"]?.jsonArray?.map { it.jsonObject }.orEmpty().map { d ->
        DepositOrder(
            d.str("id")!!.toLong(), d.str("userId")!!.toLong(), d.str("orderNo")!!, d["goldMaterials"]!!.jsonArray, d.str("expressNo")!!,
            emptyList(), d.str("createTime")!!, JsonObject(d.filterKeys { it in setOf("goldBalances", "inspectionImage", "inspectorNickname", "inspectionTime") }),
        ).apply { status = d.str("status")!!.toInt() }
    })

    companion object {
        fun load(): QuoteState = QuoteState(loadSeed("seed-quote.json"))
    }
}

private val quoteStates: MutableMap<State, QuoteState> = Collections.synchronizedMap(IdentityHashMap())
private val state get() = StubServer.state
val quoteState: QuoteState get() = quoteStates.getOrPut(StubServer.state) { QuoteState.load() }

private fun Route.quoteGet(path: String, handler: suspend ApplicationCall.(User) -> Unit) = get(path) {
    state.userOf(call.request.headers[AUTH_HEADER])?.let { call.handler(it) } ?: call.fail("登录已过期，请重新登录", 401)
}

private fun Route.quotePost(path: String, handler: suspend ApplicationCall.(User) -> Unit) = post(path) {
    state.userOf(call.request.headers[AUTH_HEADER])?.let { call.handler(it) } ?: call.fail("登录已过期，请重新登录", 401)
}

private fun ApplicationCall.intParam(name: String, default: Int): Int = request.queryParameters[name]?.toIntOrNull() ?: default

/** The price a user buys a metal at now, as the quote socket gives it to them. */
private fun finalBuyPrice(user: User, metalType: Int): BigDecimal? =
    state.quotes(user).map { it.jsonObject }.firstOrNull { it.str("metalType") == metalType.toString() }?.str("finalBuyPrice")?.let(::money)

fun Route.quoteRepositoryRoutes() {
    levelRoutes()
    lockRoutes()
    recycleRoutes()
    depositRoutes()
}

private fun Route.levelRoutes() {
    // Another user's level detail is not served: the app asks with its own id.
    quoteGet("user/level/detail-v29/{uid}") { user ->
        if (parameters["uid"]?.toLongOrNull() != user.userId) return@quoteGet fail("无权查看", 403)
        val level = quoteState.levels.lastOrNull { (it.str("level")?.toInt() ?: 0) <= user.level }
            ?: return@quoteGet fail("等级不存在")
        ok(JsonObject(level - "level"))
    }
}

private fun LockOrder.json(): JsonObject = buildJsonObject {
    val total = pricePerGram.multiply(BigDecimal(grams)).setScale(2, RoundingMode.HALF_UP)
    put("id", id); put("orderNo", orderNo); put("metalType", metalType); put("metalCode", metalType)
    put("weight", grams.toDouble()); put("weightCentigram", grams * 100L)
    put("lockPrice", pricePerGram.text()); put("lockedPriceFen", pricePerGram.movePointRight(2).toLong())
    put("totalAmount", total.text()); put("accumulateType", accumulateType)
    put("status", currentStatus()); put("createdAtMs", createdAtMs); put("expiryAtMs", expiryAtMs)
    put("createTime", timeText(createdAtMs)); put("expireTime", timeText(expiryAtMs))
}

private fun Route.lockRoutes() {
    quotePost("user/recharge/alipay-transfer-gold/lock-price/v2") { user ->
        val body = body()
        val metalType = body.str("metalType")?.toIntOrNull() ?: return@quotePost fail("金属类型异常")
        val grams = body.str("weight")?.toIntOrNull()?.takeIf { it in 1..10_000 } ?: return@quotePost fail("克重需在 1g ~ 10000g 范围内")
        val price = finalBuyPrice(user, metalType) ?: return@quotePost fail("金属类型异常")
        val now = System.currentTimeMillis()
        if (quoteState.locks.any { it.userId == user.userId && it.metalType == metalType && it.currentStatus(now) == LOCK_LOCKED }) {
            return@quotePost fail("您有未完成的锁价单，请先上传凭证或等待过期")
        }
        val order = LockOrder(
            state.nextId(), user.userId, "LP${state.nextId()}", metalType, grams, price, now, now + quoteState.lockMs,
            body.str("accumulateType")?.toIntOrNull() ?: 0,
        )
        quoteState.locks += order
        // The created order answers with the status name the lock-price screen reads.
        ok(JsonObject(order.json() + ("status" to JsonPrimitive("LOCKED"))))
    }
    quoteGet("user/recharge/alipay-transfer-gold/lock/list") { user ->
        val status = request.queryParameters["status"]?.toIntOrNull()
        val mine = quoteState.locks.filter { it.userId == user.userId && (status == null || it.currentStatus() == status) }
        ok(page(mine.reversed().map { it.json() }, intParam("page", 1), intParam("limit", 10)))
    }
    // The transfer voucher settles a live lock: the order waits for the shop's review.
    quotePost("user/recharge/alipay-transfer-gold/v2") { user ->
        val body = body()
        val order = quoteState.locks.firstOrNull { it.userId == user.userId && it.orderNo == body.str("lockOrderNo") }
            ?: return@quotePost fail("锁价单不存在")
        when {
            order.currentStatus() == LOCK_EXPIRED -> return@quotePost fail("锁价已过期，请重新锁价")
            order.currentStatus() != LOCK_LOCKED -> return@quotePost fail("该锁价单已提交凭证")
            body.str("metalType")?.toIntOrNull() != order.metalType -> return@quotePost fail("金属类型与锁价单不一致")
            (body["rechargeImage"] as? JsonArray).isNullOrEmpty() -> return@quotePost fail("请上传转账凭证")
        }
        order.voucher = body
        order.status = LOCK_REVIEW
        ok()
    }
    // Paying a live lock from the cash balance settles it at once: the locked amount is debited and the
    // grams are credited to the metal balance. A retry with the same clientRequestId answers as the first did.
    quotePost("user/recharge/replenish/balance") { user ->
        val body = body()
        val order = quoteState.locks.firstOrNull { it.userId == user.userId && it.orderNo == body.str("lockOrderNo") }
            ?: return@quotePost fail("锁价单不存在")
        val done = buildJsonObject { put("replenishResultStatus", "COMPLETED") }
        val amount = order.pricePerGram.multiply(BigDecimal(order.grams)).setScale(2, RoundingMode.HALF_UP)
        val error = synchronized(order) {
            when {
                order.status == LOCK_DONE && order.voucher?.str("clientRequestId") == body.str("clientRequestId") -> ""
                order.currentStatus() == LOCK_EXPIRED -> "锁价已过期，请重新锁价"
                order.currentStatus() != LOCK_LOCKED -> "该锁价单已支付或已提交凭证"
                body.str("metalType")?.toIntOrNull() != order.metalType -> "金属类型与锁价单不一致"
                !synchronized(user) { (money(user.nowMoney) >= amount).also { if (it) user.nowMoney = (money(user.nowMoney) - amount).text() } } -> "余额不足"
                else -> { order.voucher = body; order.status = LOCK_DONE; null }
            }
        }
        if (error == "") return@quotePost ok(done)
        error?.let { return@quotePost fail(it) }
        wallet.recordCash(user.userId, "锁价买金", amount, 0)
        wallet.addMetal(user.userId, order.metalType, BigDecimal(order.grams))
        wallet.recordMetal(user.userId, order.metalType, "inbound", "锁价买金", BigDecimal(order.grams), pm = 1)
        ok(done)
    }
}

private fun RecycleOrder.json(): JsonObject = buildJsonObject {
    put("id", id); put("orderNo", orderNo); put("metalType", metalType)
    put("estimatedWeight", weight.setScale(2, RoundingMode.DOWN).toPlainString())
    put("status", status); put("statusDesc", RECYCLE_STATUS[status] ?: ""); put("expressNo", expressNo)
    put("images", JsonArray(images.map(::JsonPrimitive)).toString()); put("createTime", createTime)
    if (closeWeight.signum() > 0) put("totalCloseWeight", closeWeight.setScale(2, RoundingMode.DOWN).toPlainString())
    closeAmount?.let { put("recycleTotalPrice", it.text()); put("actualAmount", it.text()) }
}

private val RECYCLE_STATUS = mapOf(
    0 to "已取消", 1 to "待寄件", 2 to "待收货", 3 to "待检测", 4 to "待确认报告", 5 to "待确认价格", 7 to "已完成", 8 to "已平仓",
)

private fun Route.recycleRoutes() {
    quotePost("recycle/create2") { user ->
        val body = body()
        val metalType = body.str("metalType")?.toIntOrNull()?.takeIf { it in 1..3 } ?: return@quotePost fail("金属类型异常")
        val weight = body.str("estimatedWeight")?.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ONE }
            ?: return@quotePost fail("回收克重须 ≥ 1g")
        val images = (body["images"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        if (images.isEmpty()) return@quotePost fail("请上传回收实物图片")
        val order = RecycleOrder(state.nextId(), user.userId, "RC${state.nextId()}", metalType, weight, images)
        quoteState.recycles += order
        ok(buildJsonObject { put("orderNo", order.orderNo); put("id", order.id) })
    }
    quoteGet("recycle/list") { user ->
        val mine = quoteState.recycles.filter { it.userId == user.userId }.reversed().map { it.json() }
        val p = page(mine, intParam("page", 1), intParam("limit", 10))
        ok(JsonObject(p + ("records" to p.getValue("list")) + ("current" to JsonPrimitive(intParam("page", 1)))))
    }
    quotePost("recycle/logic-delete") { user ->
        val order = quoteState.recycles.firstOrNull { it.userId == user.userId && it.orderNo == request.queryParameters["orderNo"] }
            ?: return@quotePost fail("回收单不存在")
        if (order.status != 1) return@quotePost fail("已寄件的回收单不能取消")
        order.status = 0
        ok()
    }
    quotePost("recycle/update-express") { user ->
        val body = body()
        val order = quoteState.recycles.firstOrNull { it.userId == user.userId && it.orderNo == body.str("orderNo") }
            ?: return@quotePost fail("回收单不存在")
        val expressNo = body.str("expressNo")?.trim().orEmpty()
        if (expressNo.isEmpty()) return@quotePost fail("请填写快递单号")
        if (order.status !in 1..2) return@quotePost fail("当前状态不能修改快递单号")
        order.expressNo = expressNo
        order.status = 2
        ok()
    }
    quoteGet("recycle/detectionReport-notarize/{orderNo}") { user ->
        val order = quoteState.recycles.firstOrNull { it.userId == user.userId && it.orderNo == parameters["orderNo"] }
            ?: return@quoteGet fail("回收单不存在")
        if (order.status != 4) return@quoteGet fail("检测报告尚未出具")
        order.status = 5
        ok()
    }
    // Closing sells the inspected metal at the price the user saw; it must be today's recycle price.
    quotePost("recycle/close-position") { user ->
        val body = body()
        val order = quoteState.recycles.firstOrNull { it.userId == user.userId && it.orderNo == body.str("orderNo") }
            ?: return@quotePost fail("回收单不存在")
        if (order.status != 5) return@quotePost fail("当前状态不能平仓")
        val price = body.str("realTimePrice")?.toBigDecimalOrNull() ?: return@quotePost fail("价格异常")
        val current = state.quotes(user).map { it.jsonObject }
            .firstOrNull { it.str("metalType") == order.metalType.toString() }?.str("finalRecyclePrice")?.let(::money)
        if (current == null || money(price.toPlainString()) != current) return@quotePost fail("金价已变动，请刷新后重试")
        val weight = body.str("closeWeight")?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it <= order.weight }
            ?: return@quotePost fail("平仓克重异常")
        val amount = current.multiply(weight).setScale(2, RoundingMode.DOWN)
        synchronized(user) { user.nowMoney = (money(user.nowMoney) + amount).text() }
        order.closeWeight = weight
        order.closeAmount = amount
        order.status = 8
        ok()
    }
}

private fun DepositOrder.json(): JsonObject = JsonObject(buildJsonObject {
    put("id", id); put("orderNo", orderNo); put("status", status)
    put("expressImage", JsonArray(images.map(::JsonPrimitive)).toString()); put("goldMaterials", metals)
    put("goldBalances", JsonArray(emptyList())); put("createTime", createTime)
    put("postage", if (payment?.paid == true) "0" else quoteState.postage.text())
} + inspection)

private fun Route.depositRoutes() {
    quotePost("postal-deposit/create") { user ->
        val body = body()
        // The mail form sends one gold weight; the postal form sends its metals.
        val metals = (body["metalInfos"] as? JsonArray)
            ?: body.str("weight")?.let { JsonArray(listOf(buildJsonObject { put("type", 1); put("weight", it.toDouble()) })) }
            ?: return@quotePost fail("请填写存金克重")
        if (metals.isEmpty() || metals.any { (it.jsonObject.str("weight")?.toDoubleOrNull() ?: 0.0) <= 0.0 }) {
            return@quotePost fail("请填写存金克重")
        }
        val expressNo = body.str("expressNo")?.trim().orEmpty()
        if (expressNo.isEmpty()) return@quotePost fail("请填写快递单号")
        val images = (body["expressImages"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        val order = DepositOrder(state.nextId(), user.userId, "PD${state.nextId()}", metals, expressNo, images)
        quoteState.deposits += order
        ok(buildJsonObject { put("orderNo", order.orderNo); put("id", order.id) })
    }
    quoteGet("postal-deposit/page") { user ->
        val status = request.queryParameters["status"]?.toIntOrNull()
        val mine = quoteState.deposits.filter { it.userId == user.userId && (status == null || it.status == status) }
        val p = page(mine.reversed().map { it.json() }, intParam("page", 1), intParam("limit", 20))
        ok(buildJsonObject { put("list", p.getValue("list")); put("total", mine.size) })
    }
    // Notarizing the deposit pays its postage through Alipay; the order is notarized once it is paid.
    quotePost("postal-deposit/user/notarize") { user ->
        val body = body()
        val order = quoteState.deposits.firstOrNull { it.userId == user.userId && it.id == body.str("postalId")?.toLongOrNull() }
            ?: return@quotePost fail("存金单不存在")
        if (order.status != 2) return@quotePost fail("当前状态不能确认报告")
        // Once paid, the confirmed order waits for its metal to be credited (待充值).
        val payment = order.payment?.takeUnless { it.paid }
            ?: state.createThirdPartyPayment("alipay", quoteState.postage) { order.status = 3 }.also { order.payment = it }
        ok(buildJsonObject {
            put("preOrderNo", payment.orderNo)
            // This alipayRequest is a fixed query string with no signature, unlike an order string
            // issued by Alipay, so the Alipay SDK cannot complete a payment from it.
            put("payResult", buildJsonObject { put("alipayRequest", "alipay_sdk=stub&out_trade_no=${payment.orderNo}&total_amount=${payment.amount.text()}") })
        })
    }
    quoteGet("postal-deposit/postage/callback") { user ->
        val orderNo = request.queryParameters["orderNo"]
        val order = quoteState.deposits.firstOrNull { it.userId == user.userId && (it.orderNo == orderNo || it.payment?.orderNo == orderNo) }
            ?: return@quoteGet fail("存金单不存在")
        ok(JsonPrimitive(order.payment?.paid == true))
    }
    quotePost("no-logistics-deposit/create") { user ->
        val body = body()
        val weight = (body.str("depositWeight") ?: body.str("weight"))?.toDoubleOrNull()?.takeIf { it > 0 }
            ?: return@quotePost fail("请填写存金克重")
        val images = (body["image"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        val order = DepositOrder(
            state.nextId(), user.userId, "ND${state.nextId()}",
            JsonArray(listOf(buildJsonObject { put("type", 1); put("weight", weight) })), "", images,
        )
        quoteState.deposits += order
        ok(buildJsonObject { put("orderNo", order.orderNo); put("id", order.id) })
    }
}
