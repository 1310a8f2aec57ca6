/*
 * Stand-in for the shop's order backend, which can't be had here (see StubServer.kt): pre-orders,
 * price computation, mall orders and their payment (the wallet balance pays for real and lowers
 * the user's balance; Alipay and WeChat stay unpaid unless test code calls StubServer.markPaid),
 * the order list, detail and counts, cancel, receipt, refunds and item after-sales, express
 * tracking, coupons, integral deduction and payment scenes. State lives in memory per server start;
 * seed-order.json holds orders, coupons, refund reasons and express companies; addresses are the account's address book. The cart side creates pre-orders through [createPreOrder].
 */
package com.garderex.stubserver

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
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
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** One line of a pre-order or order, with the price the product had when the pre-order was made. */
class OrderLine(
    val id: Long,
    val productId: Long,
    val attrValueId: Long?,
    val name: String,
    val image: String,
    val sku: String,
    val price: BigDecimal,
    val num: Int,
    val weight: String?,
    val metalType: Int?,
    val pricingMode: Int?,
    val cartId: Long?,
    val additionalAmount: BigDecimal = BigDecimal.ZERO,
) {
    val total: BigDecimal get() = price.multiply(BigDecimal(num))
}

class PreOrder(val preOrderNo: String, val userId: Long, val mallType: Int, val lines: List<OrderLine>, val liveRoomId: Long?)

class MallOrder(
    val id: Long,
    val orderNo: String,
    val userId: Long,
    val mallType: Int,
    val lines: List<OrderLine>,
    val realName: String,
    val phone: String,
    val address: String,
    val proTotal: BigDecimal,
    val couponFee: BigDecimal,
    val freight: BigDecimal,
    val userCouponId: Long?,
    val payChannel: String,
    val createTime: String,
) {
    /** Server status codes as the app reads them: 0 to ship, 1 shipped, 2 to review, 3 done, 6 cancelled. */
    @Volatile var status = 0
    @Volatile var paid = false
    @Volatile var payType = ""
    @Volatile var payTime: String? = null
    @Volatile var integralUsed = 0
    @Volatile var integralFee: BigDecimal = BigDecimal.ZERO
    @Volatile var refundStatus = 0
    @Volatile var refundReason: String? = null
    @Volatile var refundTime: String? = null
    @Volatile var refundImages: List<String> = emptyList()
    @Volatile var deliveryName: String? = null
    @Volatile var deliveryCode: String? = null
    @Volatile var deliveryId: String? = null
    val payPrice: BigDecimal get() = (proTotal - couponFee + freight - integralFee).max(BigDecimal.ZERO)
}

class UserCoupon(val id: Long, val userId: Long, val template: JsonObject, val endTime: String) {
    @Volatile var used = false
}

class ItemAfterSale(
    val id: Long,
    val aftersaleNo: String,
    val order: MallOrder,
    val reason: String,
    val remark: String,
    val lines: List<Pair<OrderLine, Int>>,
    val createTime: String,
)

/** The order state of one server start. */
class OrderBook(private val state: State) {
    val seed: JsonObject = loadSeed("seed-order.json")
    val preOrders = java.util.concurrent.ConcurrentHashMap<String, PreOrder>()
    val orders = CopyOnWriteArrayList<MallOrder>()
    val coupons = CopyOnWriteArrayList<UserCoupon>()
    val afterSales = CopyOnWriteArrayList<ItemAfterSale>()

    init {
        seed.list("userCoupons").forEach { uc ->
            template(uc.str("couponId")!!.toLong())?.let { issue(uc.str("userId")!!.toLong(), it) }
        }
        // Orders the back office has already paid and shipped (status 1) or seen received (status 2).
        seed.list("orders").forEach { o ->
            val product = state.list("products").first { it.str("id") == o.str("productId") }
            val line = state.orderLine(product, o.str("productId")!!.toLong(), o.str("num")!!.toInt())
            orders += MallOrder(
                o.str("id")!!.toLong(), o.str("orderNo")!!, o.str("userId")!!.toLong(), 0, listOf(line), o.str("realName")!!, o.str("phone")!!,
                o.str("address")!!, line.total, BigDecimal.ZERO, BigDecimal.ZERO, null, o.str("payType")!!, o.str("createTime")!!,
            ).apply {
                status = o.str("status")!!.toInt(); paid = true; payType = o.str("payType")!!; payTime = o.str("payTime")
                deliveryCode = o.str("deliveryCode"); deliveryId = o.str("deliveryId")
                deliveryName = list("expressCompanies").firstOrNull { it.str("code") == deliveryCode }?.str("name")
            }
        }
    }

    fun list(name: String): List<JsonObject> = seed.list(name)
    fun template(id: Long): JsonObject? = list("coupons").firstOrNull { it.str("id") == id.toString() }

    fun issue(userId: Long, template: JsonObject): UserCoupon =
        UserCoupon(state.nextId(), userId, template, LocalDateTime.now(CHINA).plusDays(template.str("day")!!.toLong()).format(TIME))
            .also { coupons += it }

    fun address(userId: Long, id: Long?): JsonObject? =
        account.addresses.filter { it.str("userId") == userId.toString() }
            .let { mine -> mine.firstOrNull { it.str("id") == id?.toString() } ?: mine.firstOrNull { it.str("isDefault") == "true" } }

    fun order(user: User, key: String?): MallOrder? =
        orders.firstOrNull { it.userId == user.userId && (it.orderNo == key || it.id.toString() == key) }
}

private fun JsonObject.list(name: String): List<JsonObject> = this[name]?.jsonArray?.map { it.jsonObject }.orEmpty()

private val books: MutableMap<State, OrderBook> = Collections.synchronizedMap(IdentityHashMap())

/** The order state of [this] server start. */
val State.orderBook: OrderBook get() = books.getOrPut(this) { OrderBook(this) }

private val orderState get() = StubServer.state

/**
 * Makes a pre-order of [user] from (productId, attrValueId, quantity, cartId) lines at the products'
 * current prices; the cart's `order/pre/order` calls this. Null when a product is unknown, out of
 * stock or a quantity is not positive.
 */
fun State.createPreOrder(user: User, mallType: Int, lines: List<PreOrderItem>, liveRoomId: Long? = null): String? {
    val made = lines.map { item ->
        val product = list("products").firstOrNull { it.str("id") == item.productId.toString() } ?: return null
        if (item.quantity <= 0 || item.quantity > (product.str("stock")?.toInt() ?: 0)) return null
        orderLine(product, item.productId, item.quantity, item.attrValueId, item.cartId)
    }
    if (made.isEmpty()) return null
    val no = "PRE${nextId()}"
    orderBook.preOrders[no] = PreOrder(no, user.userId, mallType, made, liveRoomId)
    return no
}

/** An order line of [num] pieces of [product] at its price per piece ([itemPrice]). */
fun State.orderLine(product: JsonObject, productId: Long, num: Int, attrValueId: Long? = null, cartId: Long? = null) = OrderLine(
    id = nextId(), productId = productId, attrValueId = attrValueId,
    name = product.str("storeName").orEmpty(), image = product.str("image").orEmpty(),
    sku = product.str("weight")?.let { "${it}g" }.orEmpty(), price = itemPrice(product),
    num = num, weight = product.str("weight"), metalType = product.str("metalType")?.toInt(),
    pricingMode = product.str("pricingMode")?.toInt(), cartId = cartId,
    additionalAmount = money(product.str("additionalAmount") ?: "0"),
)

class PreOrderItem(val productId: Long, val quantity: Int, val attrValueId: Long? = null, val cartId: Long? = null)

/**
 * A product's price per piece as the app's ProductDto reads it: a fixed-price one (pricingMode 2) costs its storePrice or
 * price; otherwise price is the labour cost per gram and the piece costs totalLaborCost plus additionalAmount (the metal
 * comes from the user's balance); a product with neither (BeiMall) costs its price.
 */
fun itemPrice(product: JsonObject): BigDecimal = when {
    product.str("pricingMode") == "2" -> money(product.str("storePrice") ?: product.str("price") ?: "0")
    product.str("totalLaborCost") == null && product.str("additionalAmount") == null -> money(product.str("price") ?: "0")
    else -> money(product.str("totalLaborCost") ?: "0") + money(product.str("additionalAmount") ?: "0")
}

private fun now(): String = LocalDateTime.now(CHINA).format(TIME)

/** Takes a paid order's metal from the user's balance, with a stock record: a line priced by its labour ([itemPrice]) exchanges its weight. */
private fun takeMetal(order: MallOrder) = order.lines.filter { it.pricingMode != 2 }.forEach { line ->
    val metal = line.metalType ?: return@forEach
    val grams = (line.weight ?: return@forEach).toBigDecimal() * line.num.toBigDecimal()
    wallet.addMetal(order.userId, metal, grams.negate())
    wallet.recordMetal(order.userId, metal, "outbound", "商城订单", grams, pm = 0, mark = order.orderNo)
}

private suspend fun ApplicationCall.orderUser(): User? =
    orderState.userOf(request.headers[AUTH_HEADER]) ?: run { fail("登录已过期，请重新登录", 401); null }

private fun Route.getUser(path: String, handler: suspend ApplicationCall.(User) -> Unit) =
    get(path) { call.orderUser()?.let { call.handler(it) } }

private fun Route.postUser(path: String, handler: suspend ApplicationCall.(User) -> Unit) =
    post(path) { call.orderUser()?.let { call.handler(it) } }

private fun BigDecimal.min0(): BigDecimal = max(BigDecimal.ZERO)

/** The user's unused, unexpired coupon [id] that [total] reaches, or null. */
private fun OrderBook.usableCoupon(user: User, id: Long?, total: BigDecimal): UserCoupon? =
    coupons.firstOrNull { it.id == id && it.userId == user.userId && !it.used && it.endTime > now() }
        ?.takeIf { total >= money(it.template.str("minPrice") ?: "0") }

/** Integral deduction: [OrderBook] seed's integralPerYuan points per yuan, at most the configured share of [payable]. */
private fun OrderBook.maxDeduction(user: User, payable: BigDecimal): Int {
    val perYuan = seed.str("integralPerYuan")!!.toInt()
    val capYuan = payable.multiply(BigDecimal(seed.str("integralMaxRatePercent")!!)).divide(BigDecimal(100), 0, RoundingMode.DOWN)
    return minOf(user.integral / perYuan * perYuan, capYuan.toInt() * perYuan).coerceAtLeast(0)
}

private fun OrderBook.integralFee(count: Int): BigDecimal =
    BigDecimal(count).divide(BigDecimal(seed.str("integralPerYuan")!!), 2, RoundingMode.DOWN)

private fun couponJson(c: UserCoupon) = buildJsonObject {
    put("id", c.id); put("couponId", c.template.str("id")!!.toLong()); put("name", c.template.str("name"))
    put("couponPrice", c.template.str("couponPrice")); put("minPrice", c.template.str("minPrice"))
    put("useType", c.template.str("useType")!!.toInt()); put("couponType", c.template.str("couponType")!!.toInt())
    put("endTime", c.endTime); put("useEndTimeStr", c.endTime)
    val expired = c.endTime <= now()
    put("status", if (c.used) 1 else if (expired) 2 else 0)
    put("validStr", if (c.used || expired) "unusable" else "usable")
}

private fun lineJson(line: OrderLine) = buildJsonObject {
    put("id", line.id); put("productId", line.productId); put("pricingMode", line.pricingMode)
    put("cartNum", line.num); put("payNum", line.num); put("storeName", line.name); put("image", line.image)
    put("price", line.price.text()); put("sku", line.sku)
    put("productInfo", buildJsonObject {
        put("id", line.productId); put("storeName", line.name); put("image", line.image); put("price", line.price.text())
    })
}

private fun statusText(o: MallOrder): String = when {
    o.refundStatus == 1 -> "退款中"
    o.refundStatus == 2 -> "已退款"
    o.status == 6 -> "已取消"
    !o.paid -> "待付款"
    o.status == 0 -> "待发货"
    o.status == 1 -> "待收货"
    o.status == 2 -> "待评价"
    else -> "已完成"
}

private fun orderJson(o: MallOrder) = buildJsonObject {
    put("id", o.id); put("orderId", o.orderNo); put("orderNo", o.orderNo); put("status", o.status.toString())
    put("orderStatusMsg", statusText(o)); put("paid", o.paid); put("payType", o.payType); put("mallType", o.mallType)
    put("realName", o.realName); put("userPhone", o.phone); put("userAddress", o.address)
    put("refundStatus", o.refundStatus); put("refundPrice", if (o.refundStatus > 0) o.payPrice.text() else "0.00")
    o.refundTime?.let { put("refundReasonTime", it) }; o.refundReason?.let { put("refundReasonWap", it) }
    put("payPrice", o.payPrice.text()); put("proTotalPrice", o.proTotal.text()); put("totalPrice", o.proTotal.text())
    put("couponPrice", o.couponFee.text()); put("payPostage", o.freight.text()); put("vipLevelDis", "0.00")
    put("createTime", o.createTime); o.payTime?.let { put("payTime", it) }
    o.deliveryName?.let { put("deliveryName", it) }; o.deliveryId?.let { put("deliveryId", it) }
    o.deliveryCode?.let { put("deliveryType", "express") }
    val book = orderState.orderBook
    val mine = book.afterSales.filter { it.order === o }
    put("hasItemAftersale", mine.isNotEmpty()); put("itemAftersaleCount", mine.size)
    put("itemAftersaleOpenCount", mine.size); put("itemAftersaleSuccessQty", 0)
    put("orderInfoList", JsonArray(o.lines.map(::lineJson)))
}

/** Matches the app's list filter codes: 0 unpaid, 1 to ship, 2 shipped, 3 to review, 4 done, -3 refunds, 6 cancelled. */
private fun MallOrder.matches(type: Int?): Boolean = when (type) {
    null -> true
    0 -> !paid && status != 6
    1 -> paid && status == 0 && refundStatus == 0
    2 -> paid && status == 1 && refundStatus == 0
    3 -> paid && status == 2 && refundStatus == 0
    4 -> paid && status == 3 && refundStatus == 0
    -3 -> refundStatus > 0
    6 -> status == 6
    else -> true
}

private fun afterSaleJson(a: ItemAfterSale) = buildJsonObject {
    put("id", a.id); put("aftersaleNo", a.aftersaleNo); put("orderNo", a.order.orderNo); put("processStatus", 0)
    put("totalQty", a.lines.sumOf { it.second })
    put("estimatedRefundAmount", a.lines.fold(BigDecimal.ZERO) { s, (l, q) -> s + l.price.multiply(BigDecimal(q)) }.text())
    put("source", "APP"); put("reason", a.reason); put("remark", a.remark); put("createTime", a.createTime)
    put("details", JsonArray(a.lines.map { (l, q) ->
        buildJsonObject {
            put("productId", l.productId); put("productName", l.name); put("image", l.image); put("sku", l.sku)
            put("applyQty", q); put("estimatedRefundAmount", l.price.multiply(BigDecimal(q)).text())
        }
    }))
}

private fun OrderBook.appliedQty(line: OrderLine): Int =
    afterSales.sumOf { a -> a.lines.filter { it.first === line }.sumOf { it.second } }

private fun trackJson(o: MallOrder?, number: String) = buildJsonObject {
    put("nu", number); put("status", if (o == null) "0" else "1")
    o?.deliveryName?.let { put("exp_name", it) }
    put("data", buildJsonArray {
        if (o != null) {
            if (o.status >= 2) add(buildJsonObject { put("time", now()); put("context", "已签收，感谢使用") })
            add(buildJsonObject { put("time", o.payTime ?: o.createTime); put("context", "商家已发货，${o.deliveryName}揽收") })
        }
    })
}

private val book get() = orderState.orderBook

fun Route.orderRoutes() {
    getUser("order/load/pre/{no}") { user ->
        val pre = book.preOrders[parameters["no"]]?.takeIf { it.userId == user.userId } ?: return@getUser fail("预下单不存在或已失效")
        val address = book.address(user.userId, null)
        val total = pre.lines.fold(BigDecimal.ZERO) { s, l -> s + l.total }
        ok(buildJsonObject {
            put("orderInfoVo", buildJsonObject {
                put("mallType", pre.mallType); put("freightFee", "0.00"); put("couponFee", "0.00")
                put("proTotalFee", total.text()); put("payFee", total.text()); put("vipLevelDis", "0.00")
                put("orderProNum", pre.lines.sumOf { it.num })
                // The submit page's rows: total weight, and the lines' labour, surcharge and fixed prices.
                val (fixed, weighed) = pre.lines.partition { it.pricingMode == 2 }
                val additional = weighed.fold(BigDecimal.ZERO) { s, l -> s + l.additionalAmount.multiply(BigDecimal(l.num)) }
                put("proTotalWeight", pre.lines.fold(BigDecimal.ZERO) { s, l -> s + BigDecimal(l.weight ?: "0").multiply(BigDecimal(l.num)) }.text())
                put("totalLaborCost", (weighed.fold(BigDecimal.ZERO) { s, l -> s + l.total } - additional).text())
                put("totalAdditionalAmount", additional.text()); put("totalFixedPrice", fixed.fold(BigDecimal.ZERO) { s, l -> s + l.total }.text())
                address?.let { a ->
                    put("addressId", a.str("id")!!.toLong())
                    listOf("realName", "phone", "province", "city", "district", "detail").forEach { put(it, a.str(it)) }
                    put("isDefault", a.str("isDefault") == "true")
                }
                put("userIntegral", user.integral); put("userBalance", money(user.nowMoney).text())
                put("orderDetailList", JsonArray(pre.lines.map { l ->
                    buildJsonObject {
                        put("productId", l.productId); put("pricingMode", l.pricingMode); put("productName", l.name)
                        l.attrValueId?.let { put("attrValueId", it) }; put("image", l.image); put("sku", l.sku)
                        put("price", l.price.text()); put("payNum", l.num); put("weight", l.weight); put("metalType", l.metalType)
                    }
                }))
            })
            put("metalType", pre.lines.first().metalType); put("yuePayStatus", "1"); put("aliPayStatus", "1"); put("payWeixinOpen", "0")
            put("storeSelfMention", "1")
        })
    }
    postUser("order/computed/price") { user ->
        val body = body()
        val pre = book.preOrders[body.str("preOrderNo")]?.takeIf { it.userId == user.userId } ?: return@postUser fail("预下单不存在或已失效")
        val total = pre.lines.fold(BigDecimal.ZERO) { s, l -> s + l.total }
        val coupon = body.str("couponId")?.toLongOrNull()?.takeIf { it > 0 }?.let {
            book.usableCoupon(user, it, total) ?: return@postUser fail("优惠券不可用")
        }
        val couponFee = coupon?.let { money(it.template.str("couponPrice")!!) } ?: BigDecimal.ZERO
        val payable = (total - couponFee).min0()
        val useIntegral = body.str("useIntegral") == "true"
        val deduct = if (useIntegral) book.maxDeduction(user, payable) else 0
        ok(buildJsonObject {
            put("couponFee", couponFee.text()); put("vipLevelDis", "0.00"); put("deductionPrice", book.integralFee(deduct).text())
            put("freightFee", "0.00"); put("proTotalFee", total.text()); put("payFee", (payable - book.integralFee(deduct)).text())
            put("surplusIntegral", user.integral - deduct); put("useIntegral", useIntegral); put("usedIntegral", deduct)
            put("shippingOptions", buildJsonArray {
                add(buildJsonObject { put("expressType", 1); put("name", "快递配送"); put("shippingFee", "0.00") })
            })
        })
    }
    postUser("order/create") { user ->
        val body = body()
        val pre = book.preOrders[body.str("preOrderNo")]?.takeIf { it.userId == user.userId } ?: return@postUser fail("预下单不存在或已失效")
        val total = pre.lines.fold(BigDecimal.ZERO) { s, l -> s + l.total }
        val coupon = body.str("couponId")?.toLongOrNull()?.takeIf { it > 0 }?.let {
            book.usableCoupon(user, it, total) ?: return@postUser fail("优惠券不可用")
        }
        val pickup = body.str("shippingType") == "2"
        val address = if (pickup) null else book.address(user.userId, body.str("addressId")?.toLongOrNull())
            ?: return@postUser fail("请选择收货地址")
        for (line in pre.lines) {
            val product = orderState.list("products").first { it.str("id") == line.productId.toString() }
            if (line.num > (product.str("stock")?.toInt() ?: 0)) return@postUser fail("${line.name} 库存不足")
        }
        // A pre-order makes one order; its coupon is spent on creation and its cart lines leave the cart.
        book.preOrders.remove(pre.preOrderNo)
        pre.lines.forEach { line -> line.cartId?.let { cartLine(user.userId, it, remove = true) } }
        coupon?.used = true
        val order = MallOrder(
            id = orderState.nextId(), orderNo = "SO${orderState.nextId()}", userId = user.userId, mallType = pre.mallType,
            lines = pre.lines,
            realName = address?.str("realName") ?: body.str("realName").orEmpty(),
            phone = address?.str("phone") ?: body.str("phone").orEmpty(),
            address = address?.let { a -> listOf("province", "city", "district", "detail").joinToString("") { a.str(it).orEmpty() } }
                ?: "到店自提",
            proTotal = total, couponFee = coupon?.let { money(it.template.str("couponPrice")!!) } ?: BigDecimal.ZERO,
            freight = BigDecimal.ZERO, userCouponId = coupon?.id, payChannel = body.str("payType").orEmpty(), createTime = now(),
        )
        book.orders += order
        log("order ${order.orderNo} by ${user.userId}: ${order.payPrice.text()}")
        ok(buildJsonObject { put("orderNo", order.orderNo); put("payType", order.payChannel) })
    }
    postUser("pay/payment") { user ->
        val body = body()
        val order = book.order(user, body.str("orderNo")) ?: return@postUser fail("订单不存在")
        if (order.paid) return@postUser fail("订单已支付")
        if (order.status == 6) return@postUser fail("订单已取消")
        // The app sends the method in either field (payType "yue" or payChannel "yue").
        val method = listOfNotNull(body.str("payType"), body.str("payChannel")).firstOrNull { it in setOf("yue", "alipay", "weixinApp", "weixin") }
            ?: return@postUser fail("暂不支持该支付方式")
        val count = body.str("integralDeductionCount")?.toIntOrNull() ?: 0
        if (count < 0 || count > user.integral || count > book.maxDeduction(user, order.payPrice)) return@postUser fail("积分抵扣数量无效")
        val fee = book.integralFee(count)
        val amount = (order.payPrice - fee).min0()
        // A BeiMall order (mallType 1) is priced in bei coins: paid "yue", its whole price leaves the coin balance.
        if (order.mallType == 1 && method == "yue") {
            val coins = order.payPrice.setScale(0, RoundingMode.UP).toInt()
            val paid = synchronized(user) {
                (user.integral >= coins && !order.paid).also { enough ->
                    if (enough) {
                        user.integral -= coins
                        order.integralUsed = coins; order.integralFee = order.payPrice
                        order.paid = true; order.payType = "yue"; order.payTime = now()
                    }
                }
            }
            return@postUser if (paid) ok(buildJsonObject { put("payType", "yue") }) else fail("贝币余额不足")
        }
        when (method) {
            "yue" -> {
                val paid = synchronized(user) {
                    val balance = money(user.nowMoney)
                    (balance >= amount && !order.paid).also { enough ->
                        if (enough) {
                            user.nowMoney = (balance - amount).text()
                            user.integral -= count
                            order.integralUsed = count; order.integralFee = fee
                            order.paid = true; order.payType = "yue"; order.payTime = now()
                            takeMetal(order)
                        }
                    }
                }
                if (!paid) return@postUser fail("余额不足")
            }
            else -> {
                val payment = orderState.createThirdPartyPayment(method, amount) {
                    order.paid = true; order.payType = if (method == "alipay") "alipay" else "weixinApp"; order.payTime = now()
                    takeMetal(order)
                }
                // The provider's order is keyed by the shop's order number, so markPaid(orderNo) pays it.
                orderState.payments[order.orderNo] = payment
                return@postUser ok(buildJsonObject {
                    put("payType", method)
                    // Unlike a real Alipay app payment string, which Alipay's SDK needs signed and
                    // whose biz_content is a JSON object, this one has no sign, sign_type, method
                    // or timestamp fields, and its biz_content is the bare order number.
                    if (method == "alipay") put("alipayRequest", "app_id=stub&biz_content=${order.orderNo}&total_amount=${amount.text()}")
                })
            }
        }
        ok(buildJsonObject { put("payType", "yue") })
    }
    getUser("pay/queryPayResult") { user ->
        val orderNo = request.queryParameters["orderNo"]
        // An order paid at a third party alone (an instant gold purchase) is looked up at the provider.
        val paid = book.order(user, orderNo)?.paid ?: orderNo?.let { StubServer.state.payments[it] }?.paid ?: return@getUser fail("订单不存在")
        ok(JsonPrimitive(paid))
    }
    getUser("order/list") { user ->
        val type = request.queryParameters["type"]?.toIntOrNull()
        val mallType = request.queryParameters["mallType"]?.toIntOrNull() ?: 0
        val mine = book.orders.filter { it.userId == user.userId && it.mallType == mallType && it.matches(type) }.reversed()
        val p = page(mine.map(::orderJson), request.queryParameters["page"]?.toIntOrNull() ?: 1, request.queryParameters["limit"]?.toIntOrNull() ?: 20)
        ok(p)
    }
    getUser("order/detail/{no}") { user -> ok(orderJson(book.order(user, parameters["no"]) ?: return@getUser fail("订单不存在"))) }
    getUser("order/multi-type/count") { user ->
        val unpaid = book.orders.count { it.userId == user.userId && it.matches(0) }
        ok(buildJsonObject { put("totalCount", unpaid); put("storeOrderCount", unpaid) })
    }
    postUser("order/cancel") { user ->
        val order = book.order(user, receiveParameters()["id"]) ?: return@postUser fail("订单不存在")
        if (order.paid || order.status == 6) return@postUser fail("该订单不能取消")
        order.status = 6
        order.userCouponId?.let { id -> book.coupons.firstOrNull { it.id == id }?.used = false }
        ok(message = "已取消")
    }
    postUser("order/take") { user ->
        val order = book.order(user, receiveParameters()["id"]) ?: return@postUser fail("订单不存在")
        if (!order.paid || order.status != 1) return@postUser fail("订单未发货，不能确认收货")
        order.status = 2
        ok(message = "已确认收货")
    }
    getUser("order/refund/reason") { _ ->
        ok(JsonArray(book.seed["refundReasons"]!!.jsonArray.mapIndexed { i, r -> buildJsonObject { put("id", i + 1); put("reason", r) } }))
    }
    postUser("order/refund") { user ->
        val body = body()
        val order = book.order(user, body.str("uni")) ?: return@postUser fail("订单不存在")
        if (!order.paid || order.status == 6 || order.refundStatus > 0) return@postUser fail("该订单不能申请退款")
        val reason = body.str("text").orEmpty().trim()
        if (reason.isEmpty()) return@postUser fail("请选择退款原因")
        order.refundStatus = 1; order.refundReason = reason; order.refundTime = now()
        order.refundImages = body.str("refund_reason_wap_img").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        ok(message = "申请成功")
    }
    getUser("order/apply/refund/{id}") { user ->
        val o = book.order(user, parameters["id"]) ?: return@getUser fail("订单不存在")
        ok(buildJsonObject {
            put("id", o.id); put("mallType", o.mallType); put("orderId", o.orderNo); put("paid", o.paid)
            put("payPrice", o.payPrice.text()); put("totalNum", o.lines.sumOf { it.num })
            put("orderInfoList", JsonArray(o.lines.map(::lineJson)))
            o.refundReason?.let { put("reason", it) }; put("status", o.refundStatus.toString()); put("statusName", statusText(o))
            put("images", JsonArray(o.refundImages.map(::JsonPrimitive)))
        })
    }
    getUser("order/item-aftersale/preview/{orderId}") { user ->
        val o = book.order(user, parameters["orderId"]) ?: return@getUser fail("订单不存在")
        val reason = when {
            !o.paid -> "订单未支付"
            o.status == 6 -> "订单已取消"
            o.refundStatus > 0 -> "订单已申请整单退款"
            else -> ""
        }
        val items = o.lines.map { l ->
            val available = (l.num - book.appliedQty(l)).coerceAtLeast(0)
            buildJsonObject {
                put("orderInfoId", l.id); put("productId", l.productId); put("productName", l.name); put("image", l.image)
                put("sku", l.sku); put("payNum", l.num); put("availableQty", if (reason.isEmpty()) available else 0)
                put("processingQty", book.appliedQty(l)); put("lineRefundableAmount", l.total.text())
                put("estimatedRefundAmount", l.price.multiply(BigDecimal(available)).text())
            }
        }
        ok(buildJsonObject {
            put("orderId", o.id); put("orderNo", o.orderNo)
            put("canApply", reason.isEmpty() && o.lines.any { it.num > book.appliedQty(it) })
            put("cannotApplyReason", reason.ifEmpty { if (o.lines.all { it.num <= book.appliedQty(it) }) "商品已全部申请售后" else "" })
            put("items", JsonArray(items))
        })
    }
    postUser("order/item-aftersale") { user ->
        val body = body()
        val o = book.order(user, body.str("orderId")) ?: return@postUser fail("订单不存在")
        if (!o.paid || o.status == 6 || o.refundStatus > 0) return@postUser fail("该订单不能申请售后")
        val reason = body.str("reason").orEmpty().trim()
        if (reason.isEmpty()) return@postUser fail("请选择售后原因")
        val requestNo = body.str("requestNo").orEmpty()
        book.afterSales.firstOrNull { it.aftersaleNo == "AS$requestNo" && it.order === o }?.let { return@postUser ok(afterSaleJson(it)) }
        val lines = body["items"]?.jsonArray.orEmpty().map { it.jsonObject }.map { item ->
            val line = o.lines.firstOrNull { it.id.toString() == item.str("orderInfoId") } ?: return@postUser fail("商品不存在")
            val qty = item.str("qty")?.toIntOrNull() ?: 0
            if (qty <= 0 || qty > line.num - book.appliedQty(line)) return@postUser fail("${line.name} 可申请数量不足")
            line to qty
        }
        if (lines.isEmpty()) return@postUser fail("请选择售后商品")
        val record = ItemAfterSale(orderState.nextId(), "AS${requestNo.ifBlank { orderState.nextId().toString() }}", o, reason,
            body.str("remark").orEmpty(), lines, now())
        book.afterSales += record
        ok(afterSaleJson(record))
    }
    getUser("order/item-aftersale/list") { user ->
        val mine = book.afterSales.filter { it.order.userId == user.userId }.reversed()
        val p = page(mine.map(::afterSaleJson), request.queryParameters["page"]?.toIntOrNull() ?: 1, request.queryParameters["limit"]?.toIntOrNull() ?: 20)
        ok(p)
    }
    getUser("order/item-aftersale/{id}") { user ->
        val record = book.afterSales.firstOrNull { it.id.toString() == parameters["id"] && it.order.userId == user.userId }
            ?: return@getUser fail("售后单不存在")
        ok(afterSaleJson(record))
    }
    getUser("express/list") { _ ->
        val keywords = request.queryParameters["keywords"].orEmpty()
        ok(buildJsonObject { put("list", JsonArray(book.list("expressCompanies").filter { keywords.isBlank() || it.str("name")!!.contains(keywords) })) })
    }
    postUser("express/query-track") { user ->
        val body = body()
        val number = body.str("num").orEmpty()
        val order = book.orders.firstOrNull { it.userId == user.userId && it.deliveryId == number && it.deliveryId != null }
        // This call's data is the track as a JSON string, whose status is "200" when the waybill is found.
        val track = JsonObject(trackJson(order, number) + ("status" to JsonPrimitive(if (order == null) "0" else "200")))
        ok(JsonPrimitive(track.toString()))
    }
    getUser("express/order-track") { user ->
        val number = request.queryParameters["waybill"].orEmpty()
        val order = book.order(user, request.queryParameters["orderKey"])?.takeIf { it.deliveryId != null }
        ok(trackJson(order, number.ifBlank { order?.deliveryId.orEmpty() }))
    }
    get("coupons") {
        val templates = book.list("coupons").filter { (it.str("total")?.toInt() ?: 0) > 0 }.map { t ->
            buildJsonObject { t.forEach { (k, v) -> put(k, v) }; put("couponId", t.str("id")!!.toLong()) }
        }
        call.ok(page(templates, call.request.queryParameters["page"]?.toIntOrNull() ?: 1, call.request.queryParameters["limit"]?.toIntOrNull() ?: 20))
    }
    getUser("coupon/list") { user ->
        val usable = when (request.queryParameters["type"]) { "usable" -> true; "unusable" -> false; else -> null }
        val mine = book.coupons.filter { it.userId == user.userId }.map(::couponJson)
            .filter { usable == null || (it.str("validStr") == "usable") == usable }
        ok(page(mine, request.queryParameters["page"]?.toIntOrNull() ?: 1, request.queryParameters["limit"]?.toIntOrNull() ?: 20))
    }
    postUser("coupon/receive") { user ->
        val id = body().str("couponId")?.toLongOrNull()
        val template = id?.let { book.template(it) } ?: return@postUser fail("优惠券不存在")
        if (book.coupons.any { it.userId == user.userId && it.template === template }) return@postUser fail("您已领取过该优惠券")
        if (book.coupons.count { it.template === template } >= (template.str("total")?.toInt() ?: 0)) return@postUser fail("优惠券已领完")
        book.issue(user.userId, template)
        ok(message = "领取成功")
    }
    getUser("coupons/order/{no}") { user ->
        val pre = book.preOrders[parameters["no"]]?.takeIf { it.userId == user.userId } ?: return@getUser fail("预下单不存在或已失效")
        val total = pre.lines.fold(BigDecimal.ZERO) { s, l -> s + l.total }
        ok(JsonArray(book.coupons.filter { book.usableCoupon(user, it.id, total) != null }.map(::couponJson)))
    }
    // The coupons issued for the asked scene position that any amount reaches: the request carries no order amount,
    // so a coupon with a threshold is left to coupons/order/{no}, which knows the order's total.
    getUser("coupons/usable/byScene") { user ->
        val scene = request.queryParameters["scenePositionId"]
        ok(JsonArray(book.coupons.filter { c ->
            book.usableCoupon(user, c.id, BigDecimal.ZERO) != null &&
                (c.template["scenePositionIds"] as? JsonArray).orEmpty().any { (it as JsonPrimitive).content == scene }
        }.map(::couponJson)))
    }
    postUser("user/integral/deduction/preview") { user ->
        val body = body()
        val payable = money(body.str("payableBefore") ?: "0")
        val max = book.maxDeduction(user, payable)
        val wanted = body.str("integralDeductionCount")?.toIntOrNull() ?: 0
        val selected = wanted.coerceIn(0, max)
        val fee = book.integralFee(selected)
        ok(buildJsonObject {
            put("enabled", max > 0); put("availableIntegral", user.integral); put("maxDeductionCount", max); put("maxUsableIntegral", max)
            put("deductionAmount", fee.text()); put("deductionCashAmount", fee.text()); put("payableAfter", (payable - fee).min0().text())
            put("selectedDeductionCount", selected); put("integralDeductionCount", selected); put("requestedIntegralCount", wanted)
            if (max == 0) put("unavailableReason", if (user.integral < 100) "积分不足" else "当前订单不可使用积分")
        })
    }
    getUser("payment/scenes") { _ -> ok(paymentScenes()) }
    getUser("payment/scene-accounts") { _ ->
        val sceneKey = request.queryParameters["sceneKey"]
        ok(buildJsonObject { put("sceneKey", sceneKey); put("methods", JsonArray(if (sceneKey == "balanceRecharge") book.list("rechargeAccounts") else emptyList())) })
    }
    // Yike's view of the same scenes: a scene's YIKE_* methods are its channels (their orders stay unpaid).
    getUser("payment/yike/scenes") { _ ->
        ok(buildJsonObject {
            put("configVersion", 1)
            put("scenes", JsonArray(paymentScenes().list("scenes").map { scene ->
                val channels = scene.list("methods").filter { it.str("code").orEmpty().startsWith("YIKE_") }
                buildJsonObject {
                    put("sceneKey", scene.str("sceneKey")); put("sceneName", scene.str("sceneName")); put("available", channels.isNotEmpty())
                    put("channels", JsonArray(channels.map { m ->
                        val on = m.str("availability") == "AVAILABLE"
                        buildJsonObject {
                            put("paymentMethod", m.str("code")); put("displayName", m.str("displayName")); put("available", on)
                            put("payerReady", on); put("orderCreatable", on); put("orderScopedCreatable", on)
                        }
                    }))
                }
            }))
        })
    }
}

/** The payment methods of each payment scene (the checkout pages' choices). */
private fun paymentScenes() = buildJsonObject {
    put("policyConfigured", true); put("version", 1)
    put("scenes", JsonArray(listOf("mall", "purchaseAu", "purchasePt", "purchaseAg", "goldBarMall", "seckill", "custom", "svipRecharge", "pickup").map { key ->
        buildJsonObject {
            put("sceneKey", key); put("sceneName", key)
            put("methods", buildJsonArray {
                add(buildJsonObject { put("code", "BALANCE"); put("displayName", "余额支付"); put("availability", "AVAILABLE"); put("enabled", true); put("defaultMethod", true); put("sort", 1) })
                add(buildJsonObject { put("code", "ALIPAY_DIRECT"); put("displayName", "支付宝"); put("availability", "AVAILABLE"); put("enabled", true); put("sort", 2) })
            })
        }
    } + buildJsonObject {
        // The balance is recharged by transfer to the shop's accounts (held for review) or by Alipay (unpaid here).
        put("sceneKey", "balanceRecharge"); put("sceneName", "余额充值")
        put("methods", buildJsonArray {
            add(buildJsonObject { put("code", "ALIPAY_TRANSFER"); put("displayName", "支付宝转账"); put("availability", "AVAILABLE"); put("enabled", true); put("defaultMethod", true); put("sort", 1) })
            add(buildJsonObject { put("code", "BANK_TRANSFER"); put("displayName", "银行卡转账"); put("availability", "AVAILABLE"); put("enabled", true); put("sort", 2) })
            add(buildJsonObject { put("code", "ALIPAY_DIRECT"); put("displayName", "支付宝"); put("availability", "AVAILABLE"); put("enabled", true); put("sort", 3) })
        })
    }))
}
