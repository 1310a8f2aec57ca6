/*
 * Stand-in for the shop's flash-sale (seckill) and group-buy (combination) backends, which can't be
 * had here (see StubServer.kt). Flash sales: sessions of products with a time window and per-spec
 * stock and quota, a pre-order priced as weight x price + additional amount per piece, its address,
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
}

class FlashOrder(val id: Long, val orderNo: String, val userId: Long, val pre: FlashPreOrder, val total: BigDecimal, val mark: String) {
    /** 0 unpaid, 1 paid (waiting for shipping), -1 cancelled. */
    @Volatile var status: Int = 0
    @Volatile var payTime: String = ""
    val createTime: String = LocalDateTime.now().format(GROUP_TIME)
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
        put("auBalance", "0"); put("yuePayStatus", "1"); put("aliPayStatus", "1"); put("isCoupon", false)
        put("storeSelfMention", "0")
        put("orderInfoVo", buildJsonObject {
            put("mallType", 0); address?.str("id")?.let { put("addressId", it.toLong()) }
            put("totalLaborCost", labour.text()); put("totalAdditionalAmount", additional.text())
            put("freightFee", "0.00"); put("couponFee", "0.00")
            put("proTotalFee", (labour + additional).text()); put("payFee", (labour + additional).text())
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
        put("totalAdditionalAmount", (o.pre.spec.additional * o.pre.quantity.toBigDecimal()).text()); put("freightPrice", "0.00")
        put("weight", weight); put("totalWeight", weight); put("createTime", o.createTime); put("payTime", o.payTime); put("mark", o.mark)
        address?.let { a ->
            put("realName", a.str("realName")); put("userPhone", a.str("phone"))
            put("userAddress", listOf("province", "city", "district", "detail").mapNotNull { a.str(it) }.joinToString(""))
        }
    }
}

/** Pays a flash order: stock was taken at creation, so payment only settles the order. */
private fun settleFlashOrder(order: FlashOrder) {
    order.status = 1
    order.payTime = LocalDateTime.now().format(GROUP_TIME)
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
                put("groupDate", LocalDateTime.now().toLocalDate().toString()); put("groupStatus", status)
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
        pre.addressId = id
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
        val total = spec.weight * spec.price * pre.quantity.toBigDecimal() + spec.additional * pre.quantity.toBigDecimal()
        val order = FlashOrder(state.nextId(), "SKO${state.nextId()}", user.userId, pre, total, body.str("mark").orEmpty())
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
