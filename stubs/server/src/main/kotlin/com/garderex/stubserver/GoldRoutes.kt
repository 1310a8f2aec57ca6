/*
 * Stand-in for the shop's metal withdraw (提货) and gold-bar order backends, which can't be had here
 * (see StubServer.kt): a withdraw order takes its weight off the user's metal balance (WalletRoutes'
 * WalletState), or is the pickup order of a ready reservation (MetalRoutes), whose weight that holds, paid
 * with the reservation's service fee, the order list pages the user's orders newest first, and cancelling a submitted
 * order returns the weight. A gold-bar checkout is priced from the current quote (metal, and for
 * delivery or pickup the labour, extra and shipping fees), locked as an unpaid order for 15 minutes,
 * and paid from the cash balance (storage orders credit the bars' weight to the metal balance);
 * a transfer waits for review and Alipay stays unpaid until the provider (test code) marks it paid.
 * State lives in memory per server start.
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
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val GOLD_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** Withdraw status codes as the app parses them: 0 submitted (a reservation's pickup order: unpaid), 1 paid and being prepared, 4 cancelled. */
private const val SUBMITTED = "0"
private const val PREPARING = "1"
private const val CANCELLED = "4"

/** One withdraw order of a user, or the pickup order of its [reservation]; status changes on payment and cancel. */
private class WithdrawOrder(val userId: Long, val json: JsonObject, @Volatile var status: String, val reservation: Reservation? = null)

/** Gold-bar order status codes as the app reads them. */
private const val GB_LOCKED = 7
private const val GB_TO_SHIP = 1
private const val GB_SHIPPED = 2
private const val GB_DONE = 3
private const val GB_CANCELLED = 4
private const val GB_TO_PICK_UP = 5
private const val GB_IN_REVIEW = 10
private val GB_STATUS_NAMES = mapOf(
    GB_LOCKED to "已锁价", GB_TO_SHIP to "待发货", GB_SHIPPED to "待收货", GB_DONE to "已完成",
    GB_CANCELLED to "已取消", GB_TO_PICK_UP to "待自提", GB_IN_REVIEW to "待审核",
)
private const val GB_LOCK_SECONDS = 15 * 60L

/** Courier choices for express delivery: expressType, name, fee (cash on delivery costs nothing here). */
private val GB_COURIERS = listOf(Triple(3, "顺丰空运", "23.00"), Triple(2, "顺丰陆运", "15.00"), Triple(4, "顺丰到付", "0.00"))

/** One priced gold-bar checkout: its lines and amounts for a delivery choice. */
private class GoldBarQuote(
    val metalType: Int,
    val price: BigDecimal,
    val lines: List<JsonObject>,
    val weight: BigDecimal,
    val labor: BigDecimal,
    val extra: BigDecimal,
    val shipping: BigDecimal,
    val deliveryType: Int,
    val expressType: Int?,
) {
    val payAmount: BigDecimal get() = (price * weight).setScale(2, RoundingMode.HALF_UP) + labor + extra + shipping
}

/** One locked gold-bar order; status, pay type and delivery fields change as it is paid. */
private class GoldBarOrder(val userId: Long, val id: Long, val orderNo: String, val quote: GoldBarQuote, val expireEpochSec: Long) {
    @Volatile var status = GB_LOCKED
    @Volatile var payStatus = 0
    @Volatile var payType = ""
    @Volatile var paymentMethod: String? = null
    @Volatile var receiverName = ""
    @Volatile var receiverPhone = ""
    @Volatile var pickupReservationDate = ""
    @Volatile var addressId: Long? = null
    @Volatile var alipayPayment: ThirdPartyPayment? = null
    val createTime: String = LocalDateTime.now(CHINA).format(GOLD_TIME)
    val expired: Boolean get() = status == GB_LOCKED && System.currentTimeMillis() / 1000 >= expireEpochSec
}

/** One buy-gold-instant order: metal bought by weight at the live price through Alipay; paid once the provider says so. */
private class InstantGoldOrder(val userId: Long, val id: Long, val metalType: Int, val weight: BigDecimal, val price: BigDecimal, val payment: ThirdPartyPayment) {
    val createTime: String = LocalDateTime.now(CHINA).format(GOLD_TIME)
}

private class GoldState {
    val withdrawOrders = CopyOnWriteArrayList<WithdrawOrder>()
    val goldBarOrders = CopyOnWriteArrayList<GoldBarOrder>()
    val instantOrders = CopyOnWriteArrayList<InstantGoldOrder>()
}

private val goldStates: MutableMap<State, GoldState> = Collections.synchronizedMap(IdentityHashMap())
private val gold: GoldState get() = goldStates.getOrPut(StubServer.state) { GoldState() }

private suspend fun ApplicationCall.goldUser(): User? =
    StubServer.state.userOf(request.headers[AUTH_HEADER]) ?: run { fail("登录已过期，请重新登录", 401); null }

private fun WithdrawOrder.toJson(): JsonObject = JsonObject(json + ("status" to kotlinx.serialization.json.JsonPrimitive(status)))

private fun quoteJson(q: GoldBarQuote, order: GoldBarOrder? = null): JsonObject = buildJsonObject {
    order?.let {
        put("id", it.id); put("orderNo", it.orderNo); put("createTime", it.createTime)
        put("status", it.status.toString()); put("statusName", GB_STATUS_NAMES[it.status].orEmpty())
        put("expireTime", it.expireEpochSec.toString()); put("expired", it.expired)
        put("payStatus", it.payStatus); put("payType", it.payType); it.paymentMethod?.let { m -> put("paymentMethod", m) }
        put("receiverName", it.receiverName); put("receiverPhone", it.receiverPhone)
        put("pickupReservationDate", it.pickupReservationDate)
    } ?: run { put("status", GB_LOCKED.toString()); put("payStatus", 0) }
    put("orderItems", JsonArray(q.lines)); put("metalType", q.metalType)
    // The order list's rows show the first line's product.
    q.lines.first().let { line -> for (key in listOf("productName", "productImage", "quantity")) line[key]?.let { put(key, it) } }
    put("realTimePrice", q.price.text()); put("weight", q.weight.toPlainString())
    put("payAmount", q.payAmount.text()); put("payHandlingFee", "0.00"); put("actualPayAmount", q.payAmount.text())
    put("laborAmount", q.labor.text()); put("extraFee", q.extra.text()); put("shippingFee", q.shipping.text())
    put("deliveryType", q.deliveryType); q.expressType?.let { put("expressType", it) }
    put("checkoutMode", "APP_REALTIME")
    put("shippingOptions", JsonArray(GB_COURIERS.map { (type, name, fee) ->
        buildJsonObject { put("expressType", type); put("name", name); put("baseFee", fee); put("shippingFee", fee); put("cod", type == 4) }
    }))
}

/** Prices [productId] × [quantity] at the user's current buy price; null with the reason when it can't. */
private fun priceGoldBars(user: User, productId: Long?, quantity: Int?, deliveryType: Int, expressType: Int?): Pair<GoldBarQuote?, String?> {
    val product = StubServer.state.list("goldBarProducts").firstOrNull { it.str("id")?.toLongOrNull() == productId }
        ?: return null to "商品不存在"
    val qty = quantity?.takeIf { it > 0 } ?: return null to "购买数量有误"
    if (qty > (product.str("stock")?.toIntOrNull() ?: 0)) return null to "库存不足"
    if (deliveryType !in 1..3) return null to "请选择履约方式"
    val metalType = product.str("metalType")?.toIntOrNull() ?: return null to "商品金属类型异常"
    val price = StubServer.state.quotes(user).map { it.jsonObject }.firstOrNull { it.str("metalType") == metalType.toString() }
        ?.str("finalBuyPrice")?.let(::money) ?: return null to "贵金属报价暂不可用"
    val unitWeight = product.str("weight")!!.toBigDecimal()
    val weight = unitWeight * qty.toBigDecimal()
    // Storage (3) charges the metal only; express (1) and pickup (2) add the labour and extra fees.
    val fees = deliveryType != 3
    val labor = if (fees) money(product.str("laborFee") ?: "0") * weight else BigDecimal.ZERO
    val extra = if (fees) money(product.str("extraFee") ?: "0") * qty.toBigDecimal() else BigDecimal.ZERO
    val courier = if (deliveryType == 1) GB_COURIERS.firstOrNull { it.first == (expressType ?: 3) } ?: return null to "请选择快递方式" else null
    val line = buildJsonObject {
        put("productId", productId); put("productName", product.str("name")); put("metalType", metalType)
        put("productImage", product["images"]?.jsonArray?.firstOrNull()?.let { (it as JsonPrimitive).content })
        put("unitWeight", unitWeight.toPlainString()); put("weight", weight.toPlainString()); put("quantity", qty)
        put("laborFee", labor.text()); put("extraFee", extra.text())
    }
    return GoldBarQuote(metalType, price, listOf(line), weight, labor.setScale(2, RoundingMode.HALF_UP), extra.setScale(2, RoundingMode.HALF_UP),
        courier?.let { money(it.third) } ?: BigDecimal.ZERO, deliveryType, courier?.first) to null
}

private fun JsonObject.cartIds(): List<Long> = (this["cartIds"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }

/** Prices a checkout: its gold-bar cart lines (one metal) as one quote, or its product and quantity. */
private fun priceCheckout(user: User, body: JsonObject, deliveryType: Int, expressType: Int?): Pair<GoldBarQuote?, String?> {
    val ids = body.cartIds()
    if (ids.isEmpty()) return priceGoldBars(user, body.str("productId")?.toLongOrNull(), body.str("quantity")?.toIntOrNull(), deliveryType, expressType)
    val picks = goldBarCartSelection(user.userId, ids) ?: return null to "购物车商品不存在"
    return priceLines(user, picks, deliveryType, expressType)
}

/** Prices products and quantities of one metal as one quote, its lines one a product. */
private fun priceLines(user: User, picks: List<Pair<Long?, Int?>>, deliveryType: Int, expressType: Int?): Pair<GoldBarQuote?, String?> {
    val quotes = picks.map { (productId, qty) -> priceGoldBars(user, productId, qty, deliveryType, expressType).let { (q, e) -> q ?: return null to e } }
    if (quotes.map { it.metalType }.distinct().size > 1) return null to "请选择同一种金属结算"
    val first = quotes.first()
    return GoldBarQuote(first.metalType, first.price, quotes.flatMap { it.lines }, quotes.sumOf { it.weight }, quotes.sumOf { it.labor },
        quotes.sumOf { it.extra }, first.shipping, deliveryType, first.expressType) to null
}

/** Settles a paid order: storage credits the bars' weight to the metal balance, the others wait for fulfilment. */
private fun settleGoldBarOrder(order: GoldBarOrder) {
    order.payStatus = 1
    order.status = when (order.quote.deliveryType) { 1 -> GB_TO_SHIP; 2 -> GB_TO_PICK_UP; else -> GB_DONE }
    if (order.quote.deliveryType == 3) {
        wallet.addMetal(order.userId, order.quote.metalType, order.quote.weight)
        wallet.recordMetal(order.userId, order.quote.metalType, "inbound", "购买金条存料", order.quote.weight, pm = 1)
    }
    log("gold-bar order ${order.orderNo} paid (${order.payType}), status ${order.status}")
}

private fun Route.goldBarOrderRoutes() {
    // With ?selection=true a checkout (product and quantity, or gold-bar cart lines) is priced; without it a locked order is repriced for a delivery choice.
    post("gold-bar/order/price-preview") {
        val user = call.goldUser() ?: return@post
        val body = call.body()
        val deliveryType = body.str("deliveryType")?.toIntOrNull() ?: 3
        val expressType = body.str("expressType")?.toIntOrNull()
        if (call.request.queryParameters["selection"] == "true") {
            val (quote, error) = priceCheckout(user, body, deliveryType, expressType)
            quote ?: return@post call.fail(error!!)
            return@post call.ok(buildJsonObject { put("quote", quoteJson(quote)); put("actualPayAmount", quote.payAmount.text()) })
        }
        val order = gold.goldBarOrders.firstOrNull { it.userId == user.userId && it.orderNo == body.str("orderNo") }
            ?: return@post call.fail("订单不存在")
        val picks = order.quote.lines.map { it.str("productId")?.toLongOrNull() to it.str("quantity")?.toIntOrNull() }
        val (quote, error) = priceLines(user, picks, deliveryType, expressType)
        quote ?: return@post call.fail(error!!)
        call.ok(buildJsonObject {
            put("deliveryType", deliveryType); quote.expressType?.let { put("expressType", it) }
            put("payAmount", (order.quote.price * quote.weight).setScale(2, RoundingMode.HALF_UP).plus(quote.labor + quote.extra + quote.shipping).text())
            put("laborAmount", quote.labor.text()); put("extraFee", quote.extra.text()); put("shippingFee", quote.shipping.text()); put("payHandlingFee", "0.00")
        })
    }
    // Locks the checkout's price as an unpaid order that expires in 15 minutes.
    post("gold-bar/order/lock-price/v2") {
        val user = call.goldUser() ?: return@post
        val body = call.body()
        val (quote, error) = priceCheckout(user, body, body.str("deliveryType")?.toIntOrNull() ?: 3, body.str("expressType")?.toIntOrNull())
        quote ?: return@post call.fail(error!!)
        removeGoldBarCartLines(user.userId, body.cartIds())
        val id = StubServer.state.nextId()
        val order = GoldBarOrder(user.userId, id, "GB$id", quote, System.currentTimeMillis() / 1000 + GB_LOCK_SECONDS)
        gold.goldBarOrders += order
        log("gold-bar order ${order.orderNo} locked for user ${user.userId}: ${quote.payAmount.text()}")
        call.ok(quoteJson(quote, order))
    }
    // Pays a locked order: from the balance at once, by transfer into review, by Alipay as an unpaid provider payment.
    post("gold-bar/order/create") {
        val user = call.goldUser() ?: return@post
        val body = call.body()
        val order = gold.goldBarOrders.firstOrNull { it.userId == user.userId && it.orderNo == body.str("orderNo") }
            ?: return@post call.fail("订单不存在")
        if (order.expired) return@post call.fail("订单已过期")
        if (order.status != GB_LOCKED || order.payType.isNotBlank() && order.payType != "alipay") return@post call.fail("订单状态已变更")
        val deliveryType = body.str("deliveryType")?.toIntOrNull() ?: order.quote.deliveryType
        if (deliveryType != order.quote.deliveryType) return@post call.fail("履约方式与锁价时不一致")
        when (deliveryType) {
            1 -> order.addressId = body.str("addressId")?.toLongOrNull() ?: return@post call.fail("请选择收货地址")
            2 -> {
                order.receiverName = body.str("receiverName")?.takeIf { it.isNotBlank() } ?: return@post call.fail("请填写提货人信息")
                order.receiverPhone = body.str("receiverPhone")?.takeIf { it.isNotBlank() } ?: return@post call.fail("请填写提货人信息")
                order.pickupReservationDate = body.str("pickupReservationDate")?.takeIf { it.isNotBlank() } ?: return@post call.fail("请选择提货日期")
            }
        }
        val amount = order.quote.payAmount
        when (val payType = body.str("payType")) {
            "yue" -> {
                val paid = synchronized(user) {
                    if (money(user.nowMoney) < amount) false
                    else { user.nowMoney = (money(user.nowMoney) - amount).text(); true }
                }
                if (!paid) return@post call.fail("余额不足")
                wallet.recordCash(user.userId, "购买金条", amount, 0)
                order.payType = "yue"; order.paymentMethod = "BALANCE"
                settleGoldBarOrder(order)
                call.ok(buildJsonObject { put("orderNo", order.orderNo); put("status", true) })
            }
            "transfer" -> {
                if (body.str("alipayOrderNo").isNullOrBlank()) return@post call.fail("请填写转账订单号")
                if (body["rechargeImage"]?.let { it as? JsonArray }.isNullOrEmpty()) return@post call.fail("请上传转账截图")
                order.payType = "transfer"; order.paymentMethod = body.str("paymentMethod")
                call.ok(buildJsonObject { put("orderNo", order.orderNo); put("status", true) })
            }
            "alipay" -> {
                order.payType = "alipay"; order.paymentMethod = "ALIPAY_DIRECT"
                val payment = order.alipayPayment ?: StubServer.state.createThirdPartyPayment("alipay", amount) { settleGoldBarOrder(order) }
                    .also { order.alipayPayment = it }
                call.ok(buildJsonObject { put("orderNo", order.orderNo); put("status", true); put("alipayRequest", "out_trade_no=${payment.orderNo}&total_amount=${amount.text()}") })
            }
            else -> call.fail("暂不支持该支付方式")
        }
    }
    // A transfer goes into review; an Alipay payment counts only once the provider has marked it paid.
    post("gold-bar/order/confirm-pay") {
        val user = call.goldUser() ?: return@post
        val body = call.body()
        gold.instantOrders.firstOrNull { it.userId == user.userId && it.payment.orderNo == body.str("orderNo") }
            ?.let { return@post if (it.payment.paid) call.ok() else call.fail("支付未完成") }
        val order = gold.goldBarOrders.firstOrNull { it.userId == user.userId && it.orderNo == body.str("orderNo") }
            ?: return@post call.fail("订单不存在")
        when (body.str("payType")) {
            "transfer" -> {
                if (order.payType != "transfer" || order.status != GB_LOCKED) return@post call.fail("订单状态已变更")
                order.status = GB_IN_REVIEW
                call.ok()
            }
            "alipay" -> if (order.payStatus == 1) call.ok() else call.fail("支付未完成")
            else -> call.fail("暂不支持该支付方式")
        }
    }
    get("gold-bar/order/detail") {
        val user = call.goldUser() ?: return@get
        val order = gold.goldBarOrders.firstOrNull { it.userId == user.userId && it.orderNo == call.request.queryParameters["orderNo"] }
            ?: return@get call.fail("订单不存在")
        call.ok(quoteJson(order.quote, order))
    }
    get("gold-bar/order/list") {
        val user = call.goldUser() ?: return@get
        val p = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 10
        val status = call.request.queryParameters["status"]?.toIntOrNull()
        val hideUnpaid = call.request.queryParameters["hideUnpaidAppCheckout"] == "true"
        val mine = gold.goldBarOrders.filter { o ->
            o.userId == user.userId && (status == null || o.status == status) && !(hideUnpaid && o.status == GB_LOCKED && o.payType.isBlank())
        }.reversed().map { quoteJson(it.quote, it) }
        call.ok(page(mine, p, limit))
    }
    // Only a locked, unpaid order can be cancelled.
    post("gold-bar/order/cancel") {
        val user = call.goldUser() ?: return@post
        val id = call.body().str("id")?.toLongOrNull()
        val order = gold.goldBarOrders.firstOrNull { it.userId == user.userId && it.id == id } ?: return@post call.fail("订单不存在")
        val cancelled = synchronized(order) { if (order.status != GB_LOCKED || order.payStatus == 1) false else { order.status = GB_CANCELLED; true } }
        if (!cancelled) return@post call.fail("当前状态不可取消")
        call.ok()
    }
    post("gold-bar/order/confirm-receive") {
        val user = call.goldUser() ?: return@post
        val id = call.body().str("id")?.toLongOrNull()
        val order = gold.goldBarOrders.firstOrNull { it.userId == user.userId && it.id == id } ?: return@post call.fail("订单不存在")
        val received = synchronized(order) { if (order.status != GB_SHIPPED) false else { order.status = GB_DONE; true } }
        if (!received) return@post call.fail("当前状态不可确认收货")
        call.ok()
    }
}

private fun InstantGoldOrder.toJson(): JsonObject = buildJsonObject {
    put("id", id); put("orderNo", payment.orderNo); put("metalType", metalType)
    put("metalTypeName", when (metalType) { 2 -> "铂金"; 3 -> "白银"; else -> "黄金" })
    put("weight", weight.toPlainString()); put("realTimePrice", price.text()); put("payAmount", payment.amount.text())
    put("status", if (payment.paid) 1 else 0); put("statusName", if (payment.paid) "已支付" else "待支付")
    put("payType", "alipay"); put("payTypeName", "支付宝"); put("createTime", createTime)
}

private fun Route.instantGoldRoutes() {
    // Buys metal by weight at the user's live buy price through Alipay; the grams are credited once the provider marks it paid.
    post("user/recharge/buy-gold-instant") {
        val user = call.goldUser() ?: return@post
        val body = call.body()
        val metalType = body.str("metalType")?.toIntOrNull()?.takeIf { it in 1..3 } ?: return@post call.fail("金属类型异常")
        val weight = body.str("weight")?.toBigDecimalOrNull()?.setScale(3, RoundingMode.DOWN)?.takeIf { it.signum() > 0 }
            ?: return@post call.fail("请输入购买克重")
        val price = StubServer.state.quotes(user).map { it.jsonObject }.firstOrNull { it.str("metalType") == metalType.toString() }
            ?.str("finalBuyPrice")?.let(::money) ?: return@post call.fail("贵金属报价暂不可用")
        val amount = (price * weight).setScale(2, RoundingMode.HALF_UP)
        val payment = StubServer.state.createThirdPartyPayment("alipay", amount) {
            wallet.addMetal(user.userId, metalType, weight)
            wallet.recordMetal(user.userId, metalType, "buy", "买金秒到", weight, pm = 1, price = amount, unitPrice = price)
        }
        gold.instantOrders += InstantGoldOrder(user.userId, StubServer.state.nextId(), metalType, weight, price, payment)
        call.ok(buildJsonObject { put("orderNo", payment.orderNo); put("orderInfo", "out_trade_no=${payment.orderNo}&total_amount=${amount.text()}") })
    }
    get("user/recharge/buy-gold-instant/list") {
        val user = call.goldUser() ?: return@get
        val mine = gold.instantOrders.filter { it.userId == user.userId }.reversed().map { it.toJson() }
        call.ok(page(mine, call.request.queryParameters["page"]?.toIntOrNull() ?: 1, call.request.queryParameters["limit"]?.toIntOrNull() ?: 20))
    }
}

/** Pays a reservation's pickup order (once): the order is prepared and the reservation completed. */
private fun settlePickupOrder(order: WithdrawOrder) {
    synchronized(order) {
        if (order.status != SUBMITTED) return
        order.status = PREPARING
    }
    order.reservation!!.pickupPaid()
    log("pickup order ${order.json.str("orderNo")} paid")
}

/**
 * The pickup order of a ready reservation: the weight stays held by the reservation, and the service
 * fee it was booked with, plus a delivery's courier at courierPrice, is paid from the balance at once or by Alipay
 * (unpaid until the provider marks it). A new order replaces the reservation's unpaid one.
 */
private suspend fun ApplicationCall.pickupOrder(user: User, body: JsonObject) {
    val reservation = pickupReservation(user.userId, body.str("reservationId")?.toLongOrNull()) ?: return fail("当前预约不可提货")
    val fee = money(reservation.json.str("serviceFee")!!)
    if (body.str("expectedServiceFee")?.let { money(it) != fee } == true) return fail("提货工费已更新，请确认后重试")
    if ((body.str("integralDeductionCount")?.toIntOrNull() ?: 0) > 0) return fail("提货暂不支持贝币抵扣")
    val deliveryType = body.str("deliveryType")?.toIntOrNull()
    when (deliveryType) {
        1 -> if (body.str("addressId") == null) return fail("请选择收货地址")
        2 -> if (body.str("receiverName").isNullOrBlank() || body.str("receiverPhone").isNullOrBlank()) return fail("请填写提货人信息")
        else -> return fail("提货方式无效")
    }
    val freight = if (deliveryType == 1) courierPrice(body.str("expressCompany")?.toIntOrNull() ?: 0, user.svip) ?: return fail("暂无可用快递方式") else BigDecimal.ZERO
    val amount = (fee + freight).max(BigDecimal("0.01"))
    val payType = body.str("payType")
    if (payType != "yue" && payType != "alipay") return fail("暂不支持该支付方式")
    if (payType == "yue") {
        val paid = synchronized(user) {
            if (money(user.nowMoney) < amount) false else { user.nowMoney = (money(user.nowMoney) - amount).text(); true }
        }
        if (!paid) return fail("余额不足")
        wallet.recordCash(user.userId, "提货工费", amount, 0)
    }
    val id = StubServer.state.nextId()
    val order = WithdrawOrder(user.userId, buildJsonObject {
        put("id", id); put("orderNo", "TH$id"); put("metalType", reservation.json.str("metalType")!!.toInt())
        put("plateWeight", reservation.json.str("reservedWeight")); put("deliveryType", deliveryType); put("reservationId", reservation.id)
        put("receiverName", body.str("receiverName").orEmpty()); put("receiverPhone", body.str("receiverPhone").orEmpty())
        put("createTime", LocalDateTime.now(CHINA).format(GOLD_TIME))
    }, SUBMITTED, reservation)
    synchronized(reservation) {
        gold.withdrawOrders.filter { it.reservation === reservation }.forEach { old -> synchronized(old) { if (old.status == SUBMITTED) old.status = CANCELLED } }
        gold.withdrawOrders += order
        reservation.pickupOrderNo = "TH$id"
    }
    log("pickup order TH$id of reservation ${reservation.id} user ${user.userId}: ${amount.text()} by $payType")
    if (payType == "yue") {
        settlePickupOrder(order)
        return ok(buildJsonObject { put("orderNo", "TH$id"); put("status", true) })
    }
    val payment = StubServer.state.createThirdPartyPayment("alipay", amount) { settlePickupOrder(order) }
    ok(buildJsonObject { put("orderNo", "TH$id"); put("status", false); put("alipayRequest", "out_trade_no=${payment.orderNo}&total_amount=${amount.text()}") })
}

fun Route.goldRoutes() {
    goldBarOrderRoutes()
    instantGoldRoutes()
    // Metal withdraw by weight: 1g to 10000g, taken off the metal balance at once; with a reservationId, that reservation's pickup order.
    post("goldprincipal/plate-exchange2") {
        val user = call.goldUser() ?: return@post
        val body = call.body()
        if (body.str("reservationId") != null) return@post call.pickupOrder(user, body)
        val metalType = body.str("metalType")?.toIntOrNull()?.takeIf { it in 1..3 }
            ?: return@post call.fail("金属类型异常")
        val weight = body.str("weight")?.toBigDecimalOrNull()?.setScale(3, RoundingMode.DOWN)
            ?.takeIf { it >= BigDecimal.ONE && it <= BigDecimal(10000) }
            ?: return@post call.fail("提货重量须在 1g~10000g 之间")
        val taken = synchronized(wallet) {
            if (wallet.metal(user.userId, metalType) < weight) false
            else { wallet.addMetal(user.userId, metalType, weight.negate()); true }
        }
        if (!taken) return@post call.fail("余料不足")
        wallet.recordMetal(user.userId, metalType, "outbound", "提货", weight, pm = 0)
        val id = StubServer.state.nextId()
        val json = buildJsonObject {
            put("id", id); put("orderNo", "TH$id"); put("metalType", metalType)
            put("plateWeight", weight.toPlainString())
            put("deliveryType", if (body.str("fulfillmentType") == "SELF_PICKUP") 2 else 1)
            put("createTime", LocalDateTime.now(CHINA).format(GOLD_TIME))
        }
        val order = WithdrawOrder(user.userId, json, SUBMITTED)
        gold.withdrawOrders += order
        log("withdraw ${json.str("orderNo")} user ${user.userId} metal $metalType ${weight}g")
        call.ok(order.toJson())
    }
    get("goldprincipal/plate-exchange-orders") {
        val user = call.goldUser() ?: return@get
        val p = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 20
        val mine = gold.withdrawOrders.filter { it.userId == user.userId }.reversed().map { it.toJson() }
        call.ok(page(mine, p, limit))
    }
    // Only a submitted order can be cancelled; its weight goes back to the metal balance.
    get("goldprincipal/cancel-plate-exchange-order") {
        val user = call.goldUser() ?: return@get
        val orderNo = call.request.queryParameters["orderNo"]
        val order = gold.withdrawOrders.firstOrNull { it.userId == user.userId && it.json.str("orderNo") == orderNo }
            ?: return@get call.fail("订单不存在")
        val cancelled = synchronized(order) {
            if (order.status != SUBMITTED) false else { order.status = CANCELLED; true }
        }
        if (!cancelled) return@get call.fail("当前状态不可取消")
        // A reservation's unpaid pickup order gives the pickup back to the reservation, which still holds the weight.
        order.reservation?.let { r -> synchronized(r) { if (r.pickupOrderNo == orderNo) r.pickupOrderNo = null }; return@get call.ok() }
        val metalType = order.json.str("metalType")!!.toInt()
        val weight = order.json.str("plateWeight")!!.toBigDecimal()
        wallet.addMetal(user.userId, metalType, weight)
        wallet.recordMetal(user.userId, metalType, "inbound", "提货取消", weight, pm = 1)
        call.ok()
    }
}
