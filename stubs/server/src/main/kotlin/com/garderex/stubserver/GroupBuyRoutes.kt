/*
 * Stand-in for the shop's flash-sale (seckill) and group-buy (combination) backends, which can't be
 * had here (see StubServer.kt). Flash sales: sessions of products with a time window and per-spec
 * stock and quota, a pre-order priced as weight x price + additional amount per piece, its address
 * and courier (priced as the custom factory's, carried into the order's total),
 * the order it becomes, payment by balance (taken on the payment callback) or Alipay (a third-party
 * payment: unpaid unless test code calls StubServer.markPaid), the user's orders and the stock
 * rollback. Group buys: activities with a group size, a spec reservation (combination/sales), the
 * deposit (balance at once, or Alipay), the order it joins, which is formed once the group is full
 * and then waits for the final payment (labour x weight + additional fee - deposit + postage).
 * State lives in memory per server start; seed-groupbuy.json holds the sessions and activities.
 */
package com.garderex.stubserver

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private val GROUP_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private const val PRE_ORDER_TTL_MS = 15 * 60 * 1000L

class FlashSpec(val id: Long, val productId: Long, val row: JsonObject) {
    @Volatile var stock: Int = row.str("stock")?.toInt() ?: 0
    @Volatile var sales: Int = row.str("sales")?.toInt() ?: 0
    val quota: Int = row.str("quota")?.toInt() ?: 0
    val weight: BigDecimal = row.str("weight")!!.toBigDecimal()
    val price: BigDecimal = money(row.str("price")!!)
    val additional: BigDecimal = money(row.str("additionalAmount") ?: "0")
}

class FlashPreOrder(val no: String, val userId: Long, val spec: FlashSpec, val quantity: Int, val expiresAt: Long) {
    @Volatile var addressId: Long? = null
    @Volatile var orderNo: String? = null
    /** The courier's price for the express type last chosen (set/address), zero before one is. */
    @Volatile var freight: BigDecimal = BigDecimal.ZERO
}

class FlashOrder(val id: Long, val orderNo: String, val userId: Long, val pre: FlashPreOrder, private val goods: BigDecimal, val mark: String) {
    /** The goods plus the freight of the courier chosen on the pre-order, which may follow the order's creation. */
    val total: BigDecimal get() = goods + pre.freight
    /** 0 unpaid, 1 paid (waiting for shipping), -1 cancelled. */
    @Volatile var status: Int = 0
    @Volatile var payTime: String = ""
    val createTime: String = LocalDateTime.now(CHINA).format(GROUP_TIME)
    @Volatile var payment: ThirdPartyPayment? = null
}

class GroupReservation(val pinkOrderId: String, val userId: Long, val activityId: Long, val spec: JsonObject, val quantity: Int) {
    @Volatile var depositPaid = false
    @Volatile var payType = ""
    @Volatile var payment: ThirdPartyPayment? = null
    @Volatile var released = false
}

class GroupOrder(val id: Long, val userId: Long, val reservation: GroupReservation, val earnest: BigDecimal) {
    /** 1 waiting for the group, 6 formed, 4 final payment due, 5 paid (to ship), 2 done, 3 timed out. */
    @Volatile var status: Int = 1
    val addTime: Long = System.currentTimeMillis()
    @Volatile var expressWay: Int = 0
    @Volatile var addressId: Long = 0
    @Volatile var expressFee: BigDecimal = BigDecimal.ZERO
    @Volatile var finalPayment: ThirdPartyPayment? = null
}

/** The flash-sale and group-buy state of one server start. */
class GroupBuyState(private val seed: JsonObject) {
    private val loadedAt = System.currentTimeMillis()
    val flashProducts: List<JsonObject> = seed["flashProducts"]!!.jsonArray.map { it.jsonObject }
    val flashSpecs: List<FlashSpec> = flashProducts.flatMap { p ->
        p["attrValue"]!!.jsonArray.map { FlashSpec(it.jsonObject.str("id")!!.toLong(), p.str("id")!!.toLong(), it.jsonObject) }
    }
    val preOrders = ConcurrentHashMap<String, FlashPreOrder>()
    val flashOrders = CopyOnWriteArrayList<FlashOrder>()
    val activities: List<JsonObject> = seed["groupActivities"]!!.jsonArray.map { it.jsonObject }
    val reservations = ConcurrentHashMap<String, GroupReservation>()
    val groupOrders = CopyOnWriteArrayList<GroupOrder>()

    fun minutesFromLoad(key: String, row: JsonObject): Long = loadedAt + (row.str(key)?.toLong() ?: 0) * 60_000
    fun hoursFromLoad(key: String, row: JsonObject): Long = loadedAt + (row.str(key)?.toLong() ?: 0) * 3_600_000

    /** The session a product belongs to, for its time window. */
    fun flashGroupOf(productId: Long): JsonObject? = seed["flashGroups"]!!.jsonArray.map { it.jsonObject }
        .firstOrNull { g -> g["products"]!!.jsonArray.any { (it as JsonPrimitive).content == productId.toString() } }

    fun flashGroups(): List<JsonObject> = seed["flashGroups"]!!.jsonArray.map { it.jsonObject }
    fun groupTabs(): JsonArray = seed["groupTabs"]!!.jsonArray

    companion object {
        fun load(): GroupBuyState = GroupBuyState(loadSeed("seed-groupbuy.json"))
    }
}

private val groupStates: MutableMap<State, GroupBuyState> = Collections.synchronizedMap(IdentityHashMap())
private val state get() = StubServer.state
val groupBuy: GroupBuyState get() = groupStates.getOrPut(StubServer.state) { GroupBuyState.load() }

private fun Route.groupGet(path: String, handler: suspend ApplicationCall.(User) -> Unit) = get(path) {
    state.userOf(call.request.headers[AUTH_HEADER])?.let { call.handler(it) } ?: call.fail("登录已过期，请重新登录", 401)
}

private fun Route.groupPost(path: String, handler: suspend ApplicationCall.(User) -> Unit) = post(path) {
    state.userOf(call.request.headers[AUTH_HEADER])?.let { call.handler(it) } ?: call.fail("登录已过期，请重新登录", 401)
}

private fun takeBalance(user: User, amount: BigDecimal): Boolean = synchronized(user) {
    if (money(user.nowMoney) < amount) false else { user.nowMoney = (money(user.nowMoney) - amount).text(); true }
}

fun Route.groupBuyRoutes() {
    flashSaleRoutes()
    combinationRoutes()
    groupBuyV1Routes()
}

// ── Flash sales ──────────────────────────────────────────────────────────────

/** Status of a window: 0 not started, 1 on sale, 2 ended. */
private fun windowStatus(start: Long, end: Long, now: Long = System.currentTimeMillis()): Int =
    if (now < start) 0 else if (now < end) 1 else 2

private fun flashProductJson(p: JsonObject): JsonObject {
    val id = p.str("id")!!.toLong()
    val group = groupBuy.flashGroupOf(id)
    val start = group?.let { groupBuy.minutesFromLoad("startMinutes", it) } ?: 0L
    val end = group?.let { groupBuy.minutesFromLoad("endMinutes", it) } ?: 0L
    val specs = groupBuy.flashSpecs.filter { it.productId == id }
    val status = windowStatus(start, end)
    return JsonObject(p - "attrValue" + mapOf(
        "stock" to JsonPrimitive(specs.sumOf { it.stock }),
        "sales" to JsonPrimitive(specs.sumOf { it.sales }),
        "weight" to JsonPrimitive(specs.firstOrNull()?.weight?.toPlainString() ?: "0"),
        "price" to JsonPrimitive(specs.firstOrNull()?.price?.text() ?: "0.00"),
        "seckillStartTimeStamp" to JsonPrimitive(start),
        "seckillEndTimeStamp" to JsonPrimitive(end),
        "seckillStatus" to JsonPrimitive(status),
        "seckillStatusName" to JsonPrimitive(listOf("即将开始", "抢购中", "已结束")[status]),
        "countdown" to JsonPrimitive(((if (status == 0) start else end) - System.currentTimeMillis()).coerceAtLeast(0) / 1000),
        "attrValue" to JsonArray(specs.map { flashSpecJson(it) }),
    ))
}

private fun flashSpecJson(s: FlashSpec): JsonObject = JsonObject(s.row + mapOf(
    "productId" to JsonPrimitive(s.productId), "stock" to JsonPrimitive(s.stock), "sales" to JsonPrimitive(s.sales),
))

private fun preOrderJson(pre: FlashPreOrder, user: User): JsonObject {
    val product = groupBuy.flashProducts.first { it.str("id") == pre.spec.productId.toString() }
    val labour = pre.spec.weight * pre.spec.price * pre.quantity.toBigDecimal()
    val additional = pre.spec.additional * pre.quantity.toBigDecimal()
    val address = pre.addressId?.let { id -> account.addresses.firstOrNull { it.str("id") == id.toString() } }
        ?: account.addresses.firstOrNull { it.str("userId") == user.userId.toString() && it.str("isDefault") == "true" }
    return buildJsonObject {
        put("preOrderNo", pre.no); put("expireTimestamp", pre.expiresAt.toString())
        // The user's material of the product's metal, which the order exchanges.
        put("auBalance", wallet.metal(user.userId, product.str("goldsType")?.toInt() ?: 0).toPlainString()); put("yuePayStatus", "1"); put("aliPayStatus", "1"); put("isCoupon", false)
        put("storeSelfMention", "0")
        put("orderInfoVo", buildJsonObject {
            put("mallType", 0); address?.str("id")?.let { put("addressId", it.toLong()) }
            put("totalLaborCost", labour.text()); put("totalAdditionalAmount", additional.text())
            put("freightFee", pre.freight.text()); put("couponFee", "0.00")
            put("proTotalFee", (labour + additional).text()); put("payFee", (labour + additional + pre.freight).text())
            put("orderProNum", pre.quantity); put("userBalance", user.nowMoney)
            address?.let { a ->
                put("realName", a.str("realName")); put("phone", a.str("phone")); put("province", a.str("province"))
                put("city", a.str("city")); put("district", a.str("district")); put("detail", a.str("detail"))
                put("isDefault", a.str("isDefault") == "true")
            }
            put("orderDetailList", buildJsonArray {
                add(buildJsonObject {
                    put("productId", pre.spec.productId); put("productName", product.str("storeName"))
                    put("storeName", product.str("storeName")); put("image", product.str("image"))
                    put("sku", pre.spec.row.str("suk")); put("weight", pre.spec.weight.toPlainString())
                    put("price", pre.spec.price.text()); put("additionalAmount", pre.spec.additional.text())
                    put("cartNum", pre.quantity); put("payNum", pre.quantity)
                    put("totalWeight", (pre.spec.weight * pre.quantity.toBigDecimal()).toPlainString())
                })
            })
        })
    }
}

private fun flashOrderJson(o: FlashOrder): JsonObject {
    val product = groupBuy.flashProducts.first { it.str("id") == o.pre.spec.productId.toString() }
    val address = o.pre.addressId?.let { id -> account.addresses.firstOrNull { it.str("id") == id.toString() } }
    val weight = (o.pre.spec.weight * o.pre.quantity.toBigDecimal()).toPlainString()
    return buildJsonObject {
        put("id", o.id); put("orderId", o.orderNo); put("orderNo", o.orderNo); put("prodOrderNo", o.orderNo)
        put("status", o.status); put("statusStr", when (o.status) { 0 -> "待支付"; 1 -> "待发货"; else -> "已取消" })
        put("productName", product.str("storeName")); put("storeName", product.str("storeName")); put("image", product.str("image"))
        put("payFee", o.total.text()); put("payPrice", o.total.text()); put("totalPrice", o.total.text())
        put("totalAdditionalAmount", (o.pre.spec.additional * o.pre.quantity.toBigDecimal()).text()); put("freightPrice", o.pre.freight.text())
        put("weight", weight); put("totalWeight", weight); put("createTime", o.createTime); put("payTime", o.payTime); put("mark", o.mark)
        address?.let { a ->
            put("realName", a.str("realName")); put("userPhone", a.str("phone"))
            put("userAddress", listOf("province", "city", "district", "detail").mapNotNull { a.str(it) }.joinToString(""))
        }
    }
}

/** Pays a flash order: stock was taken at creation, so payment settles the order and takes the material it exchanges. */
private fun settleFlashOrder(order: FlashOrder) {
    val metal = groupBuy.flashProducts.first { it.str("id") == order.pre.spec.productId.toString() }.str("goldsType")?.toInt() ?: 0
    if (metal > 0) wallet.addMetal(order.userId, metal, -(order.pre.spec.weight * order.pre.quantity.toBigDecimal()))
    order.status = 1
    order.payTime = LocalDateTime.now(CHINA).format(GROUP_TIME)
}

private fun Route.flashSaleRoutes() {
    post("seckill/product/group") {
        val groups = groupBuy.flashGroups().map { g ->
            val start = groupBuy.minutesFromLoad("startMinutes", g)
            val end = groupBuy.minutesFromLoad("endMinutes", g)
            val status = windowStatus(start, end)
            val products = g["products"]!!.jsonArray.mapNotNull { id ->
                groupBuy.flashProducts.firstOrNull { it.str("id") == (id as JsonPrimitive).content }?.let(::flashProductJson)
            }
            buildJsonObject {
                put("id", g.str("id")!!.toLong()); put("groupTitle", g.str("groupTitle"))
                put("groupDate", LocalDateTime.now(CHINA).toLocalDate().toString()); put("groupStatus", status)
                put("groupStatusName", listOf("即将开始", "抢购中", "已结束")[status])
                put("seckillProducts", JsonArray(products)); put("totalCount", products.size)
            }
        }
        call.ok(buildJsonObject { put("groupList", JsonArray(groups)) })
    }
    get("seckill/product/detail/{id}") {
        val p = groupBuy.flashProducts.firstOrNull { it.str("id") == call.parameters["id"] } ?: return@get call.fail("商品不存在")
        val product = flashProductJson(p)
        call.ok(buildJsonObject {
            put("storeSeckillProduct", product)
            put("productAttr", p["attr"] ?: JsonArray(emptyList()))
            put("productValue", JsonObject(product["attrValue"]!!.jsonArray.associate { it.jsonObject.str("suk")!! to it }))
            put("userCollect", false); put("priceName", "秒杀价"); put("productStatus", product.str("seckillStatusName"))
        })
    }
    groupPost("seckill/order/pre/order") { user ->
        val detail = body()["orderDetails"]?.jsonArray?.firstOrNull()?.jsonObject ?: return@groupPost fail("请选择商品")
        val spec = groupBuy.flashSpecs.firstOrNull { it.id.toString() == detail.str("attrValueId") && it.productId.toString() == detail.str("seckillProductId") }
            ?: return@groupPost fail("商品规格不存在")
        val quantity = detail.str("productNum")?.toIntOrNull() ?: 0
        val group = groupBuy.flashGroupOf(spec.productId)!!
        when {
            quantity <= 0 -> return@groupPost fail("购买数量有误")
            windowStatus(groupBuy.minutesFromLoad("startMinutes", group), groupBuy.minutesFromLoad("endMinutes", group)) != 1 ->
                return@groupPost fail("秒杀未开始或已结束")
            spec.stock < quantity -> return@groupPost fail("商品库存不足")
        }
        // The quota counts what this user already bought of the spec in live orders.
        val bought = groupBuy.flashOrders.filter { it.userId == user.userId && it.pre.spec === spec && it.status >= 0 }.sumOf { it.pre.quantity }
        if (spec.quota > 0 && bought + quantity > spec.quota) return@groupPost fail("超出限购数量（每人限购${spec.quota}件）")
        val pre = FlashPreOrder("SK${state.nextId()}", user.userId, spec, quantity, System.currentTimeMillis() + PRE_ORDER_TTL_MS)
        groupBuy.preOrders[pre.no] = pre
        ok(preOrderJson(pre, user))
    }
    groupGet("seckill/order/load/pre/{no}") { user ->
        val pre = groupBuy.preOrders[parameters["no"].orEmpty()]?.takeIf { it.userId == user.userId } ?: return@groupGet fail("预下单不存在")
        if (pre.expiresAt <= System.currentTimeMillis() && pre.orderNo == null) return@groupGet fail("订单已过期，请重新下单")
        ok(preOrderJson(pre, user))
    }
    groupPost("seckill/order/set/address") { user ->
        val body = body()
        val pre = groupBuy.preOrders[body.str("preOrderNo").orEmpty()]?.takeIf { it.userId == user.userId } ?: return@groupPost fail("预下单不存在")
        val id = body.str("addressId")?.toLongOrNull()
        if (account.addresses.none { it.str("id") == id.toString() && it.str("userId") == user.userId.toString() }) return@groupPost fail("地址不存在")
        if (groupBuy.flashOrders.any { it.orderNo == pre.orderNo && it.status != 0 }) return@groupPost fail("订单已支付或已取消")
        pre.addressId = id
        pre.freight = courierPrice(body.str("expressType")?.toIntOrNull() ?: 0, user.svip) ?: BigDecimal.ZERO
        ok(buildJsonObject { put("orderInfoVo", preOrderJson(pre, user)["orderInfoVo"]!!) })
    }
    groupPost("seckill/order/create") { user ->
        val body = body()
        val pre = groupBuy.preOrders[body.str("preOrderNo").orEmpty()]?.takeIf { it.userId == user.userId } ?: return@groupPost fail("预下单不存在")
        pre.orderNo?.let { return@groupPost ok(buildJsonObject { put("orderNo", it) }) }
        if (pre.expiresAt <= System.currentTimeMillis()) return@groupPost fail("订单已过期，请重新下单")
        if (pre.addressId == null && account.addresses.none { it.str("userId") == user.userId.toString() }) return@groupPost fail("请选择收货地址")
        val spec = pre.spec
        val taken = synchronized(spec) {
            (spec.stock >= pre.quantity).also { if (it) { spec.stock -= pre.quantity; spec.sales += pre.quantity } }
        }
        if (!taken) return@groupPost fail("商品库存不足")
        if (pre.addressId == null) pre.addressId = account.addresses.firstOrNull { it.str("userId") == user.userId.toString() && it.str("isDefault") == "true" }?.str("id")?.toLong()
        val goods = spec.weight * spec.price * pre.quantity.toBigDecimal() + spec.additional * pre.quantity.toBigDecimal()
        val order = FlashOrder(state.nextId(), "SKO${state.nextId()}", user.userId, pre, goods, body.str("mark").orEmpty())
        pre.orderNo = order.orderNo
        groupBuy.flashOrders += order
        ok(buildJsonObject { put("orderNo", order.orderNo) })
    }
    groupPost("seckill/order/payment") { user ->
        val body = body()
        val order = groupBuy.flashOrders.firstOrNull { it.orderNo == body.str("orderNo") && it.userId == user.userId } ?: return@groupPost fail("订单不存在")
        if (order.status != 0) return@groupPost fail("订单已支付或已取消")
        when (body.str("payType")) {
            "yue" -> ok(buildJsonObject { put("payType", "yue") })
            "alipay" -> {
                val payment = order.payment ?: state.createThirdPartyPayment("alipay", order.total) { settleFlashOrder(order) }.also { order.payment = it }
                // The alipayRequest is only out_trade_no and total_amount joined like a query
                // string, with no app id, method, biz_content or signature, so unlike the signed
                // order string that the Alipay app SDK takes, it cannot open a real Alipay
                // payment.
                ok(buildJsonObject { put("payType", "alipay"); put("alipayRequest", "out_trade_no=${payment.orderNo}&total_amount=${order.total.text()}") })
            }
            else -> fail("暂不支持该支付方式")
        }
    }
    groupPost("seckill/order/successful/callback") { user ->
        val body = body()
        val order = groupBuy.flashOrders.firstOrNull { it.orderNo == body.str("orderNo") && it.userId == user.userId } ?: return@groupPost fail("订单不存在")
        if (order.status == 1) return@groupPost ok()
        if (order.status != 0) return@groupPost fail("订单已取消")
        when (body.str("payType")) {
            "yue" -> if (takeBalance(user, order.total)) { settleFlashOrder(order); ok() } else fail("余额不足")
            // Alipay is settled only by the provider (markPaid); the callback just confirms it.
            else -> if (order.payment?.paid == true) ok() else fail("支付未完成")
        }
    }
    groupPost("seckill/order/list") { user ->
        val body = body()
        val status = body.str("status")?.toIntOrNull() ?: -1
        val mine = groupBuy.flashOrders.filter { it.userId == user.userId && (status == -1 || it.status == status) }.reversed()
        ok(page(mine.map(::flashOrderJson), body.str("page")?.toIntOrNull() ?: 1, body.str("limit")?.toIntOrNull() ?: 20))
    }
    // Gives back the stock of an order that was never paid and cancels it.
    groupGet("seckill/product/seckillOrders/{id}") { user ->
        val id = parameters["id"]
        val order = groupBuy.flashOrders.firstOrNull { (it.id.toString() == id || it.orderNo == id) && it.userId == user.userId }
            ?: return@groupGet fail("订单不存在")
        synchronized(order.pre.spec) {
            if (order.status == 0) {
                order.status = -1
                order.pre.spec.stock += order.pre.quantity; order.pre.spec.sales -= order.pre.quantity
            }
        }
        ok()
    }
}

// ── Group buys ───────────────────────────────────────────────────────────────

private fun activity(id: Long?): JsonObject? = groupBuy.activities.firstOrNull { it.str("id") == id?.toString() }

private fun specsOf(a: JsonObject): List<JsonObject> = a["specs"]!!.jsonArray.map { s ->
    val spec = s.jsonObject
    JsonObject(spec + mapOf("attrValue" to JsonPrimitive("{\"${a.str("attrName")}\":\"${spec.str("suk")}\"}"), "price" to JsonPrimitive(spec.str("laborCost"))))
}

/** Members joined so far: every paid deposit of the activity counts one member per piece. */
private fun joined(activityId: Long): Int =
    groupBuy.groupOrders.filter { it.reservation.activityId == activityId && it.status != 3 }.sumOf { it.reservation.quantity }

private fun activityStatus(a: JsonObject): Int {
    val now = System.currentTimeMillis()
    return when {
        now >= groupBuy.hoursFromLoad("stopHours", a) -> 3
        joined(a.str("id")!!.toLong()) + (a.str("sales")?.toInt() ?: 0) >= a.str("people")!!.toInt() -> 2
        else -> 1
    }
}

private fun activityJson(a: JsonObject): JsonObject {
    val id = a.str("id")!!.toLong()
    val status = activityStatus(a)
    return buildJsonObject {
        put("id", id); put("title", a.str("title")); put("image", a.str("image"))
        put("price", specsOf(a).first().str("laborCost")); put("sales", (a.str("sales")?.toInt() ?: 0) + joined(id))
        put("people", a.str("people")!!.toInt())
        put("startTime", groupBuy.hoursFromLoad("startHours", a)); put("stopTime", groupBuy.hoursFromLoad("stopHours", a))
        put("combinationStatus", status); put("combinationStatusName", listOf("", "拼团中", "已成团", "已结束")[status])
        put("attrValue", JsonArray(specsOf(a)))
    }
}

/** What is still to pay after the deposit: labour x weight + additional fee per piece, less the deposit, plus postage. */
private fun finalTotal(o: GroupOrder): BigDecimal {
    val spec = o.reservation.spec
    val q = o.reservation.quantity.toBigDecimal()
    val labour = money(spec.str("laborCost")!!) * spec.str("weight")!!.toBigDecimal() * q
    val additional = money(spec.str("additionalFee") ?: "0") * q
    return (labour + additional - o.earnest).max(BigDecimal.ZERO) + o.expressFee
}

/** A full group is formed, and its members then owe the final payment. */
private fun formGroups(activityId: Long) {
    val a = activity(activityId) ?: return
    if (joined(activityId) + (a.str("sales")?.toInt() ?: 0) < a.str("people")!!.toInt()) return
    groupBuy.groupOrders.filter { it.reservation.activityId == activityId && it.status == 1 }.forEach { it.status = 4 }
}

private fun groupOrderJson(o: GroupOrder): JsonObject {
    val a = activity(o.reservation.activityId)!!
    val spec = o.reservation.spec
    val q = o.reservation.quantity
    val weight = (spec.str("weight")!!.toBigDecimal() * q.toBigDecimal()).toPlainString()
    val labour = money(spec.str("laborCost")!!) * spec.str("weight")!!.toBigDecimal() * q.toBigDecimal()
    val address = account.addresses.firstOrNull { it.str("id") == o.addressId.toString() }
    return buildJsonObject {
        put("id", o.id); put("orderId", o.reservation.pinkOrderId); put("combinationId", o.reservation.activityId)
        put("combinationName", a.str("title")); put("image", a.str("image"))
        put("productAttr", buildJsonArray { add(buildJsonObject { put("id", 1); put("key", a.str("attrName")); put("value", spec.str("suk")) }) })
        put("productAttrValue", specsOf(a).first { it.str("attrValueId") == spec.str("attrValueId") })
        put("joinedPeople", joined(o.reservation.activityId) + (a.str("sales")?.toInt() ?: 0)); put("people", a.str("people")!!.toInt())
        put("purchaseQuantity", q); put("status", o.status); put("addTime", o.addTime); put("stopTime", groupBuy.hoursFromLoad("stopHours", a))
        put("payType", o.reservation.payType); put("earnestPayType", o.reservation.payType); put("earnest", o.earnest.text())
        put("defaultWeight", weight); put("actualWeight", weight)
        put("additionalFee", (money(spec.str("additionalFee") ?: "0") * q.toBigDecimal()).text()); put("residualWeight", "0")
        put("goldType", a.str("goldType")?.toInt() ?: 1); put("addressId", o.addressId)
        put("storePink", buildJsonObject {
            put("id", o.id); put("defaultWeight", weight); put("actualWeight", weight)
            put("wage", money(spec.str("laborCost")!!).text()); put("totalWage", labour.text())
            put("totalPrice", finalTotal(o).text()); put("expressFee", o.expressFee.text()); put("expressWay", o.expressWay)
            put("expressAddress", address?.let { ad -> listOf("province", "city", "district", "detail").mapNotNull { ad.str(it) }.joinToString("") } ?: "")
            put("trackingNumber", ""); put("payType", o.finalPayment?.channel ?: "")
        })
    }
}

private fun Route.combinationRoutes() {
    post("combination/group") {
        val body = call.body()
        val people = body.str("people")?.toIntOrNull() ?: -1
        val items = groupBuy.activities.filter { people <= 0 || it.str("people") == people.toString() }.map(::activityJson)
        val p = body.str("pages")?.toIntOrNull() ?: 1
        val limit = body.str("limit")?.toIntOrNull() ?: 10
        val from = ((p.coerceAtLeast(1) - 1) * limit).coerceAtMost(items.size)
        call.ok(buildJsonObject {
            put("groupList", groupBuy.groupTabs()); put("groupData", JsonArray(items.subList(from, (from + limit).coerceAtMost(items.size))))
        })
    }
    get("combination/detail/{id}") {
        val a = activity(call.parameters["id"]?.toLongOrNull()) ?: return@get call.fail("活动不存在")
        val user = state.userOf(call.request.headers[AUTH_HEADER])
        val id = a.str("id")!!.toLong()
        val deposit = money(a.str("deposit")!!)
        call.ok(buildJsonObject {
            put("storeCombination", buildJsonObject {
                put("id", id); put("storeName", a.str("title")); put("title", a.str("title")); put("image", a.str("image"))
                put("sliderImage", JsonArray(listOf(JsonPrimitive(a.str("image"))))); put("content", a.str("content"))
                put("sales", (a.str("sales")?.toInt() ?: 0) + joined(id)); put("people", a.str("people")!!.toInt())
                put("goldType", a.str("goldType")?.toInt() ?: 1)
            })
            put("startTime", groupBuy.hoursFromLoad("startHours", a)); put("stopTime", groupBuy.hoursFromLoad("stopHours", a))
            put("quota", a.str("quota")!!.toInt()); put("totalWage", specsOf(a).first().str("laborCost")); put("amountStr", deposit.text())
            put("userJoinPink", user != null && groupBuy.groupOrders.any { it.userId == user.userId && it.reservation.activityId == id && it.status != 3 })
            put("productAttr", buildJsonArray {
                add(buildJsonObject { put("id", 1); put("attrName", a.str("attrName")); put("attrValues", specsOf(a).joinToString(",") { it.str("suk")!! }) })
            })
            put("specExtraList", JsonArray(specsOf(a)))
        })
    }
    // type "add" reserves a spec and quantity for the deposit page; "sub" releases an unpaid reservation.
    groupPost("combination/sales") { user ->
        val body = body()
        val a = activity(body.str("combinationId")?.toLongOrNull()) ?: return@groupPost fail("活动不存在")
        val id = a.str("id")!!.toLong()
        val quantity = body.str("purchaseQuantity")?.toIntOrNull() ?: 0
        val spec = specsOf(a).firstOrNull { it.str("attrValueId") == (body.str("attrValueId") ?: specsOf(a).first().str("attrValueId")) }
            ?: return@groupPost fail("规格不存在")
        when (body.str("type")) {
            "add" -> {
                if (activityStatus(a) != 1) return@groupPost fail("活动已结束或已成团")
                if (quantity !in 1..a.str("quota")!!.toInt()) return@groupPost fail("超出限购数量")
                val r = GroupReservation("PK${state.nextId()}", user.userId, id, spec, quantity)
                groupBuy.reservations[r.pinkOrderId] = r
                ok(buildJsonObject { put("pinkOrderId", r.pinkOrderId) })
            }
            "sub" -> {
                groupBuy.reservations.values.filter { it.userId == user.userId && it.activityId == id && !it.depositPaid && !it.released }
                    .forEach { it.released = true }
                ok(buildJsonObject { })
            }
            else -> fail("参数错误")
        }
    }
    groupPost("pay/deposit") { user ->
        val body = body()
        val r = groupBuy.reservations[body.str("pinkOrderId").orEmpty()]?.takeIf { it.userId == user.userId && !it.released } ?: return@groupPost fail("预约不存在")
        if (r.depositPaid) return@groupPost fail("定金已支付")
        val amount = money(activity(r.activityId)!!.str("deposit")!!) * r.quantity.toBigDecimal()
        r.payType = body.str("payType").orEmpty()
        when (r.payType) {
            "yue" -> if (takeBalance(user, amount)) { r.depositPaid = true; ok(buildJsonObject { put("orderNo", r.pinkOrderId) }) } else fail("余额不足")
            "alipay" -> {
                val payment = r.payment ?: state.createThirdPartyPayment("alipay", amount) { r.depositPaid = true }.also { r.payment = it }
                // The same unsigned two-field string as the flash-sale payment gives, not an order
                // string the Alipay SDK would accept, here carrying the deposit for all pieces of
                // the reservation.
                ok(buildJsonObject { put("alipayRequest", "out_trade_no=${payment.orderNo}&total_amount=${amount.text()}"); put("orderNo", payment.orderNo) })
            }
            else -> fail("暂不支持该支付方式")
        }
    }
    groupPost("pay/deposit/callback") { user ->
        val r = groupBuy.reservations[body().str("pinkOrderId").orEmpty()]?.takeIf { it.userId == user.userId } ?: return@groupPost fail("预约不存在")
        if (r.depositPaid) ok() else fail("支付未完成")
    }
    groupPost("combination/order") { user ->
        val body = body()
        val r = groupBuy.reservations[body.str("pinkOrderId").orEmpty()]?.takeIf { it.userId == user.userId } ?: return@groupPost fail("预约不存在")
        if (!r.depositPaid) return@groupPost fail("定金未支付")
        if (groupBuy.groupOrders.none { it.reservation === r }) {
            val earnest = money(activity(r.activityId)!!.str("deposit")!!) * r.quantity.toBigDecimal()
            groupBuy.groupOrders += GroupOrder(state.nextId(), user.userId, r, earnest)
            formGroups(r.activityId)
        }
        ok()
    }
    groupPost("combination/pink/records") { user ->
        val body = body()
        val status = body.str("status")?.toIntOrNull()
        val name = body.str("combinationName")?.trim().orEmpty()
        val mine = groupBuy.groupOrders.filter { o ->
            o.userId == user.userId && (status == null || o.status == status) &&
                (name.isEmpty() || activity(o.reservation.activityId)!!.str("title")!!.contains(name))
        }.reversed()
        val paged = page(mine.map(::groupOrderJson), body.str("page")?.toIntOrNull() ?: 1, body.str("limit")?.toIntOrNull() ?: 10)
        ok(buildJsonObject { put("list", paged["list"]!!); put("count", mine.size) })
    }
    groupGet("combination/pink/detail/{id}") { user ->
        val id = parameters["id"]
        val order = groupBuy.groupOrders.firstOrNull { (it.id.toString() == id || it.reservation.pinkOrderId == id) && it.userId == user.userId }
            ?: return@groupGet fail("订单不存在")
        ok(groupOrderJson(order))
    }
    groupPost("combination/pink/express/fee") { user ->
        val body = body()
        val order = groupBuy.groupOrders.firstOrNull { it.id.toString() == body.str("pinkId") && it.userId == user.userId } ?: return@groupPost fail("订单不存在")
        val addressId = body.str("addressId")?.toLongOrNull() ?: 0
        if (account.addresses.none { it.str("id") == addressId.toString() && it.str("userId") == user.userId.toString() }) return@groupPost fail("地址不存在")
        order.addressId = addressId
        order.expressWay = body.str("expressWay")?.toIntOrNull() ?: 0
        // Express (1) costs postage; any other way ships free.
        order.expressFee = if (order.expressWay == 1) money("20.00") else BigDecimal.ZERO
        ok(buildJsonObject { put("totalPrice", finalTotal(order).text()) })
    }
    groupPost("combination/pink/payment") { user ->
        val body = body()
        val order = groupBuy.groupOrders.firstOrNull { it.id.toString() == body.str("pinkId") && it.userId == user.userId } ?: return@groupPost fail("订单不存在")
        if (order.status != 4) return@groupPost fail("当前订单无需支付尾款")
        when (body.str("payType")) {
            "yue" -> ok(buildJsonObject { put("orderNo", "PF${order.id}") })
            "alipay" -> {
                val payment = order.finalPayment ?: state.createThirdPartyPayment("alipay", finalTotal(order)) { order.status = 5 }.also { order.finalPayment = it }
                // The same unsigned two-field string again, not an order string Alipay would
                // accept; the amount is the one the payment was created with, so a later change of
                // express way does not reach it.
                ok(buildJsonObject { put("alipayRequest", "out_trade_no=${payment.orderNo}&total_amount=${payment.amount.text()}"); put("orderNo", payment.orderNo) })
            }
            else -> fail("暂不支持该支付方式")
        }
    }
    groupPost("combination/pink/successful/callback") { user ->
        val body = body()
        val order = groupBuy.groupOrders.firstOrNull { it.id.toString() == body.str("pinkId") && it.userId == user.userId } ?: return@groupPost fail("订单不存在")
        if (order.status == 5) return@groupPost ok()
        if (order.status != 4) return@groupPost fail("当前订单无需支付尾款")
        when (body.str("payType")) {
            "yue" -> if (takeBalance(user, finalTotal(order))) { order.status = 5; ok() } else fail("余额不足")
            else -> if (order.finalPayment?.paid == true) ok() else fail("支付未完成")
        }
    }
}

// ── Group buys, newer flow (group-buy/*) ─────────────────────────────────────
// Activities at a locked metal price: joining makes an order waiting for its deposit; paid
// deposits count towards the target, and once it is reached every paid order waits for its final
// payment. Paid in full, the order is fulfilled by express (its postage paid next), store pickup or
// by storing the metal in the wallet. The wallet balance pays at once with the pay password;
// Alipay and the Yike cashier stay unpaid unless test code calls StubServer.markPaid.

private val V1_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun v1Time(millis: Long): String =
    java.time.Instant.ofEpochMilli(millis).atZone(CHINA).format(V1_TIME)

class V1Payment(val no: String, val orderNo: String, val stage: String, val method: String, val amount: BigDecimal) {
    /** PENDING, PAID or CLOSED. */
    @Volatile var status = "PENDING"
    @Volatile var third: ThirdPartyPayment? = null
}

class V1Order(val no: String, val userId: Long, val activity: JsonObject, @Volatile var quantity: Int) {
    @Volatile var status = "DEPOSIT_PENDING"
    @Volatile var version = 1
    @Volatile var closeReason = ""
    @Volatile var depositDisposition = "UNPAID"
    @Volatile var payment: V1Payment? = null
    @Volatile var deliveryType: Int? = null
    @Volatile var expressType: Int? = null
    @Volatile var addressId: Long? = null
    @Volatile var shippingFee: BigDecimal = BigDecimal.ZERO
    @Volatile var receiverName = ""
    @Volatile var receiverPhone = ""
    @Volatile var receiverAddress = ""
    @Volatile var pickupDate = ""
    @Volatile var pickupCode = ""
    val createTime: String = v1Time(System.currentTimeMillis())
    val weight: BigDecimal get() = activity.str("weight")!!.toBigDecimal() * quantity.toBigDecimal()
    val deposit: BigDecimal get() = money(activity.str("unitDeposit")!!) * quantity.toBigDecimal()
    val total: BigDecimal get() = (money(activity.str("lockedGoldPrice")!!) * weight).setScale(2, java.math.RoundingMode.HALF_UP)
    val finalDue: BigDecimal get() = total - deposit
}

class GroupBuyV1State(seed: JsonObject) {
    private val loadedAt = System.currentTimeMillis()
    val activities: List<JsonObject> = seed["v1Activities"]!!.jsonArray.map { it.jsonObject }
    val orders = CopyOnWriteArrayList<V1Order>()
    val payments = ConcurrentHashMap<String, V1Payment>()
    fun hours(key: String, a: JsonObject): Long = loadedAt + (a.str(key)?.toLong() ?: 0) * 3_600_000
}

private val v1States: MutableMap<State, GroupBuyV1State> = Collections.synchronizedMap(IdentityHashMap())
private val v1: GroupBuyV1State get() = v1States.getOrPut(StubServer.state) { GroupBuyV1State(loadSeed("seed-groupbuy.json")) }

private val V1_PAID = setOf("GROUPING", "FINAL_PAYMENT_PENDING", "FULFILLMENT_PENDING", "SHIPPING_PAYMENT_PENDING", "WAIT_SHIP", "WAIT_PICKUP", "COMPLETED")
private fun v1Paid(a: JsonObject): Int = v1.orders.filter { it.activity === a && it.status in V1_PAID }.sumOf { it.quantity }
private fun v1Formed(a: JsonObject): Boolean = v1Paid(a) >= a.str("targetPeople")!!.toInt()

/** ACTIVE while signing up, FORMED once the target is reached. */
private fun v1ActivityStatus(a: JsonObject): String = if (v1Formed(a)) "FORMED" else "ACTIVE"

private fun v1ActivityJson(a: JsonObject): JsonObject {
    val now = System.currentTimeMillis()
    val start = v1.hours("startHours", a); val end = v1.hours("endHours", a)
    val open = v1ActivityStatus(a) == "ACTIVE" && now in start until end
    return JsonObject(a - setOf("startHours", "endHours") + buildJsonObject {
        put("paidPeople", v1Paid(a)); put("startTime", v1Time(start)); put("endTime", v1Time(end))
        put("serverTime", v1Time(now)); put("status", v1ActivityStatus(a))
        put("availableActions", JsonArray(if (open) listOf(JsonPrimitive("JOIN")) else emptyList()))
    })
}

private fun v1Actions(o: V1Order): List<String> = when (o.status) {
    "DEPOSIT_PENDING" -> listOf("DEPOSIT_PAY", "EXIT")
    "GROUPING" -> listOf("EXIT")
    "FINAL_PAYMENT_PENDING" -> listOf("FINAL_PAYMENT_PAY")
    "FULFILLMENT_PENDING" -> listOf("SELECT_FULFILLMENT")
    "SHIPPING_PAYMENT_PENDING" -> listOf("SELECT_FULFILLMENT", "SHIPPING_PAY")
    "WAIT_RECEIVE" -> listOf("RECEIVE")
    else -> emptyList()
}

private fun v1Stage(o: V1Order): String? = when (o.status) {
    "DEPOSIT_PENDING" -> "depositPayment"
    "FINAL_PAYMENT_PENDING" -> "finalPayment"
    "SHIPPING_PAYMENT_PENDING" -> "shippingPayment"
    else -> null
}

private fun v1Due(o: V1Order): BigDecimal = when (o.status) {
    "DEPOSIT_PENDING" -> o.deposit
    "FINAL_PAYMENT_PENDING" -> o.finalDue
    else -> o.shippingFee
}

private fun v1PaymentJson(p: V1Payment): JsonObject = buildJsonObject {
    put("paymentNo", p.no); put("status", p.status); put("paymentMethod", p.method); put("channel", p.method)
    put("amount", p.amount.text()); put("serviceFee", "0.00"); put("payAmount", p.amount.text())
    p.third?.let { t ->
        if (p.method == "ALIPAY_DIRECT") put("orderString", "out_trade_no=${t.orderNo}&total_amount=${p.amount.text()}")
        else put("yike", buildJsonObject { put("paymentNo", t.orderNo); put("checkoutToken", "token-${t.orderNo}") })
    }
}

private fun v1OrderJson(o: V1Order): JsonObject = buildJsonObject {
    val a = o.activity
    put("orderNo", o.no); put("activityId", a.str("id")!!.toLong()); put("activityName", a.str("name"))
    put("productName", a.str("productName")); put("specName", a.str("specName")); put("mainImage", a.str("mainImage"))
    put("metalCode", a.str("metalCode")); put("status", o.status); put("quantity", o.quantity); put("version", o.version)
    put("weight", a.str("weight")); put("totalWeight", o.weight.toPlainString()); put("lockedGoldPrice", a.str("lockedGoldPrice"))
    put("unitDeposit", a.str("unitDeposit")); put("totalAmount", o.total.text()); put("depositDue", o.deposit.text())
    put("finalDue", o.finalDue.text()); put("createTime", o.createTime); put("serverTime", v1Time(System.currentTimeMillis()))
    put("depositDeadline", v1Time(v1.hours("endHours", a))); put("closeReason", o.closeReason)
    put("depositDisposition", o.depositDisposition); put("shippingFee", o.shippingFee.text())
    if (o.status != "DEPOSIT_PENDING" && o.depositDisposition != "UNPAID") put("depositPaid", o.deposit.text())
    if (o.status in setOf("FULFILLMENT_PENDING", "SHIPPING_PAYMENT_PENDING", "WAIT_SHIP", "WAIT_PICKUP", "WAIT_RECEIVE", "COMPLETED")) {
        put("finalPaymentDeadline", v1Time(v1.hours("endHours", a) + 72 * 3_600_000)); put("finalPaid", o.finalDue.text())
    }
    put("availableActions", JsonArray(v1Actions(o).map(::JsonPrimitive)))
    o.deliveryType?.let { put("deliveryType", it) }; o.expressType?.let { put("expressType", it) }; o.addressId?.let { put("addressId", it) }
    if (o.receiverName.isNotBlank()) { put("receiverName", o.receiverName); put("receiverPhone", o.receiverPhone) }
    if (o.receiverAddress.isNotBlank()) put("receiverAddress", o.receiverAddress)
    if (o.pickupDate.isNotBlank()) { put("pickupReservationDate", o.pickupDate); put("pickupCode", o.pickupCode) }
    val stage = v1Stage(o)
    o.payment?.takeIf { stage != null && it.stage == stage }?.let { put(stage!!, v1PaymentJson(it)) }
}

private const val V1_SHIPPING_OPTIONS = """[{"expressType": 1, "name": "顺丰速运", "baseFee": "20.00", "shippingFee": "20.00"},
 {"expressType": 2, "name": "中通快递", "baseFee": "12.00", "shippingFee": "10.00"}]"""
private fun v1ShippingOptions(): List<JsonObject> = json.parseToJsonElement(V1_SHIPPING_OPTIONS).jsonArray.map { it.jsonObject }

/** A paid stage moves the order on; a paid deposit that completes the target forms the group. */
private fun v1Settle(o: V1Order, p: V1Payment) = synchronized(o) {
    if (p.status == "PAID" || o.payment !== p) return@synchronized
    p.status = "PAID"
    o.payment = null
    o.version += 1
    when (p.stage) {
        "depositPayment" -> {
            o.status = "GROUPING"; o.depositDisposition = "PAID_UNAPPLIED"
            if (v1Formed(o.activity)) v1.orders.filter { it.activity === o.activity && it.status == "GROUPING" }.forEach {
                it.status = "FINAL_PAYMENT_PENDING"; it.version += 1
            }
        }
        "finalPayment" -> { o.status = "FULFILLMENT_PENDING"; o.depositDisposition = "APPLIED" }
        "shippingPayment" -> o.status = "WAIT_SHIP"
    }
}

private suspend fun ApplicationCall.v1Order(user: User): V1Order? =
    v1.orders.firstOrNull { it.no == parameters["no"] && it.userId == user.userId }.also { if (it == null) fail("订单不存在") }

private fun Route.groupBuyV1Routes() {
    get("group-buy/activities") {
        val tab = call.request.queryParameters["tab"] ?: "ONGOING"
        val now = System.currentTimeMillis()
        val items = v1.activities.filter { a ->
            (v1ActivityStatus(a) == "ACTIVE" && now < v1.hours("endHours", a)) == (tab == "ONGOING")
        }.map(::v1ActivityJson)
        val p = page(items, call.request.queryParameters["page"]?.toIntOrNull() ?: 1, call.request.queryParameters["limit"]?.toIntOrNull() ?: 20)
        call.ok(buildJsonObject { put("list", p["list"]!!); put("total", items.size) })
    }
    get("group-buy/activities/{id}") {
        val a = v1.activities.firstOrNull { it.str("id") == call.parameters["id"] } ?: return@get call.fail("活动不存在")
        call.ok(v1ActivityJson(a))
    }
    groupPost("group-buy/orders") { user ->
        val body = body()
        val a = v1.activities.firstOrNull { it.str("id") == body.str("activityId") } ?: return@groupPost fail("活动不存在")
        val quantity = body.str("quantity")?.toIntOrNull() ?: 0
        val requestId = body.str("clientRequestId").orEmpty()
        v1.orders.firstOrNull { it.userId == user.userId && it.no == "GB$requestId" }?.let { return@groupPost ok(v1OrderJson(it)) }
        if ("JOIN" !in v1ActivityJson(a)["availableActions"]!!.jsonArray.map { (it as JsonPrimitive).content }) return@groupPost fail("活动当前不可参团")
        if (quantity !in 1..a.str("userLimit")!!.toInt()) return@groupPost fail("超出限购数量")
        if (v1.orders.any { it.userId == user.userId && it.activity === a && it.status !in setOf("CANCELLED", "REFUNDED", "COMPLETED") }) {
            return@groupPost fail("您已参加该团购")
        }
        val order = V1Order("GB$requestId".takeIf { requestId.isNotBlank() } ?: "GB${state.nextId()}", user.userId, a, quantity)
        v1.orders += order
        ok(v1OrderJson(order))
    }
    groupGet("group-buy/orders") { user ->
        val status = request.queryParameters["status"].orEmpty()
        val mine = v1.orders.filter { it.userId == user.userId && (status.isEmpty() || it.status == status) }.reversed()
        val p = page(mine.map(::v1OrderJson), request.queryParameters["page"]?.toIntOrNull() ?: 1, request.queryParameters["limit"]?.toIntOrNull() ?: 20)
        ok(buildJsonObject { put("list", p["list"]!!); put("total", mine.size) })
    }
    groupGet("group-buy/orders/{no}") { user -> v1Order(user)?.let { ok(v1OrderJson(it)) } }
    groupPost("group-buy/orders/{no}/quantity") { user ->
        val o = v1Order(user) ?: return@groupPost
        val body = body()
        val quantity = body.str("quantity")?.toIntOrNull() ?: 0
        if (o.status != "DEPOSIT_PENDING") return@groupPost fail("当前订单不可修改数量")
        if (body.str("version") != o.version.toString()) return@groupPost fail("订单已更新，请刷新后重试")
        if (quantity !in 1..o.activity.str("userLimit")!!.toInt()) return@groupPost fail("超出限购数量")
        // A changed quantity changes the deposit, so a payment started for the old one is closed.
        o.payment?.status = "CLOSED"; o.payment = null
        o.quantity = quantity; o.version += 1
        ok(v1OrderJson(o))
    }
    groupPost("group-buy/orders/{no}/exit") { user ->
        val o = v1Order(user) ?: return@groupPost
        if ("EXIT" !in v1Actions(o)) return@groupPost fail("当前订单不可退出")
        o.payment?.status = "CLOSED"; o.payment = null
        // A paid deposit is kept, as the exit phrase the user typed says.
        o.depositDisposition = if (o.status == "GROUPING") "RETAINED" else "UNPAID"
        o.status = "CANCELLED"; o.closeReason = "USER_EXIT"; o.version += 1
        ok(v1OrderJson(o))
    }
    groupPost("group-buy/orders/{no}/checkout-preview") { user ->
        val o = v1Order(user) ?: return@groupPost
        if (v1Stage(o) == null) return@groupPost fail("当前订单无需支付")
        ok(buildJsonObject {
            put("amount", v1Due(o).text()); put("shippingFee", o.shippingFee.text()); put("serviceFee", "0.00"); put("payAmount", v1Due(o).text())
        })
    }
    groupPost("group-buy/orders/{no}/checkout") { user ->
        val o = v1Order(user) ?: return@groupPost
        val body = body()
        val stage = v1Stage(o) ?: return@groupPost fail("当前订单无需支付")
        if (body.str("orderVersion") != o.version.toString()) return@groupPost fail("订单已更新，请刷新后重试")
        o.payment?.takeIf { it.status == "PENDING" }?.let { return@groupPost fail("已有待支付的付款，请继续支付或关闭后重试") }
        val method = body.str("paymentMethod").orEmpty()
        val payment = V1Payment("GP${state.nextId()}", o.no, stage, method, v1Due(o))
        when {
            method == "BALANCE" -> {
                val stored = account.payPasswords[user.userId] ?: return@groupPost fail("请先设置支付密码")
                if (stored != body.str("payPassword")) return@groupPost fail("支付密码错误")
                if (!takeBalance(user, payment.amount)) return@groupPost fail("余额不足")
                o.payment = payment; v1.payments[payment.no] = payment
                v1Settle(o, payment)
            }
            method == "ALIPAY_DIRECT" || method.startsWith("YIKE_") -> {
                payment.third = state.createThirdPartyPayment(if (method == "YIKE_WECHAT") "wechat" else "alipay", payment.amount) { v1Settle(o, payment) }
                o.payment = payment; v1.payments[payment.no] = payment
            }
            else -> return@groupPost fail("暂不支持该支付方式")
        }
        ok(v1PaymentJson(payment))
    }
    // The order's current payment; close=true gives up a pending one so another can start.
    groupPost("group-buy/orders/{no}/payment") { user ->
        val o = v1Order(user) ?: return@groupPost
        val p = o.payment ?: v1.payments.values.filter { it.orderNo == o.no }.maxByOrNull { it.no.removePrefix("GP").toLong() }
            ?: return@groupPost fail("没有支付记录")
        if (request.queryParameters["close"] == "true" && p.status == "PENDING") { p.status = "CLOSED"; o.payment = null }
        ok(v1PaymentJson(p))
    }
    groupPost("group-buy/payments/{no}/resume") { user ->
        val p = v1.payments[parameters["no"]]?.takeIf { p -> v1.orders.any { it.no == p.orderNo && it.userId == user.userId } }
            ?: return@groupPost fail("支付不存在")
        if (p.status == "CLOSED") return@groupPost fail("支付已关闭，请重新发起")
        ok(v1PaymentJson(p))
    }
    groupGet("group-buy/payments/{no}") { user ->
        val p = v1.payments[parameters["no"]]?.takeIf { p -> v1.orders.any { it.no == p.orderNo && it.userId == user.userId } }
            ?: return@groupGet fail("支付不存在")
        ok(v1PaymentJson(p))
    }
    groupPost("group-buy/payments/{no}/close") { user ->
        val p = v1.payments[parameters["no"]]?.takeIf { p -> v1.orders.any { it.no == p.orderNo && it.userId == user.userId } }
            ?: return@groupPost fail("支付不存在")
        if (p.status == "PENDING") { p.status = "CLOSED"; v1.orders.firstOrNull { it.payment === p }?.payment = null }
        ok(v1PaymentJson(p))
    }
    groupGet("group-buy/orders/{no}/shipping-options") { user ->
        v1Order(user) ?: return@groupGet
        ok(JsonArray(v1ShippingOptions()))
    }
    groupGet("group-buy/orders/{no}/pickup-dates") { user ->
        v1Order(user) ?: return@groupGet
        val today = java.time.LocalDate.now(CHINA)
        ok(buildJsonObject {
            put("serverDate", today.toString())
            put("dates", JsonArray((1L..7L).map { JsonPrimitive(today.plusDays(it).toString()) }))
        })
    }
    groupPost("group-buy/orders/{no}/fulfillment-preview") { user ->
        val o = v1Order(user) ?: return@groupPost
        val body = body()
        val fee = if (body.str("deliveryType") == "1") {
            v1ShippingOptions().firstOrNull { it.str("expressType") == body.str("expressType") }?.let { money(it.str("shippingFee")!!) }
                ?: return@groupPost fail("请选择快递方式")
        } else BigDecimal.ZERO
        ok(buildJsonObject { put("amount", fee.text()); put("shippingFee", fee.text()); put("serviceFee", "0.00"); put("payAmount", fee.text()) })
    }
    groupPost("group-buy/orders/{no}/fulfillment") { user ->
        val o = v1Order(user) ?: return@groupPost
        val body = body()
        if ("SELECT_FULFILLMENT" !in v1Actions(o)) return@groupPost fail("当前订单不可选择履约方式")
        if (body.str("version") != o.version.toString()) return@groupPost fail("订单已更新，请刷新后重试")
        o.payment?.status = "CLOSED"; o.payment = null
        when (body.str("deliveryType")) {
            "1" -> {
                val option = v1ShippingOptions().firstOrNull { it.str("expressType") == body.str("expressType") } ?: return@groupPost fail("请选择快递方式")
                val address = account.addresses.firstOrNull { it.str("id") == body.str("addressId") && it.str("userId") == user.userId.toString() }
                    ?: return@groupPost fail("请选择收货地址")
                val fee = money(option.str("shippingFee")!!)
                body.str("expectedShippingFee")?.let { if (money(it) != fee) return@groupPost fail("快递费已变化，请确认后重试") }
                o.deliveryType = 1; o.expressType = option.str("expressType")!!.toInt(); o.addressId = address.str("id")!!.toLong()
                o.receiverName = address.str("realName").orEmpty(); o.receiverPhone = address.str("phone").orEmpty()
                o.receiverAddress = listOf("province", "city", "district", "detail").mapNotNull { address.str(it) }.joinToString("")
                o.shippingFee = fee; o.status = "SHIPPING_PAYMENT_PENDING"
            }
            "2" -> {
                val name = body.str("receiverName").orEmpty(); val phone = body.str("receiverPhone").orEmpty()
                val date = body.str("pickupReservationDate").orEmpty()
                if (name.isBlank() || phone.isBlank() || date.isBlank()) return@groupPost fail("请填写自提信息")
                o.deliveryType = 2; o.receiverName = name; o.receiverPhone = phone; o.pickupDate = date
                o.pickupCode = (100000 + state.nextId() % 900000).toString(); o.status = "WAIT_PICKUP"
            }
            else -> {
                // 3: the metal is kept as stored material.
                o.deliveryType = 3; o.status = "COMPLETED"
            }
        }
        o.version += 1
        ok(v1OrderJson(o))
    }
    groupGet("group-buy/orders/{no}/tracking") { user ->
        val o = v1Order(user) ?: return@groupGet
        if (o.deliveryType != 1) return@groupGet fail("该订单没有物流信息")
        val option = v1ShippingOptions().firstOrNull { it.str("expressType") == o.expressType?.toString() }
        ok(buildJsonObject {
            put("name", option?.str("name").orEmpty()); put("trackingNumber", "")
            put("events", JsonArray(if (o.status == "WAIT_SHIP") listOf(buildJsonObject { put("time", o.createTime); put("text", "等待商家发货") }) else emptyList()))
        })
    }
    groupPost("group-buy/orders/{no}/receive") { user ->
        val o = v1Order(user) ?: return@groupPost
        if (o.status != "WAIT_RECEIVE") return@groupPost fail("当前订单不可确认收货")
        if (body().str("version") != o.version.toString()) return@groupPost fail("订单已更新，请刷新后重试")
        o.status = "COMPLETED"; o.version += 1
        ok(v1OrderJson(o))
    }
}
