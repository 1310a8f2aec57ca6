/*
 * Stand-in for the shop's wallet backend, which can't be had here (see StubServer.kt): cash and
 * metal balances, cash withdrawal and its records, transfer recharges (held for review), direct
 * Alipay and Yike recharge orders (third-party payments: they stay unpaid unless test code calls
 * StubServer.markPaid, which credits the balance), metal records, buying metal with the balance,
 * selling metal for the balance at the recycle price, transferring metal to another user, auto-sell
 * orders, price alerts and the abacus ledger. infobycondition lists the cash ledger (type 4) and the
 * metal records (type 6, filtered by recordType buy, sell, inbound or outbound). State lives in
 * memory per server start; seed-wallet.json holds the metal balances and bank names.
 */
package com.garderex.stubserver

import io.ktor.server.application.ApplicationCall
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
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private val WALLET_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun now(): String = LocalDateTime.now(CHINA).format(WALLET_TIME)

/** Metal grams as the app reads them: three decimals. */
private fun grams(value: BigDecimal): String = value.setScale(3, RoundingMode.DOWN).toPlainString()

/** The wallet state of one server start: metal grams per user and metal type, and each user's records. */
class WalletState(seed: JsonObject) {
    val metals = ConcurrentHashMap<Long, ConcurrentHashMap<Int, BigDecimal>>()
    val bankNames: List<String> = seed["bankNames"]?.jsonArray?.map { (it as JsonPrimitive).content }.orEmpty()
    val recharges = CopyOnWriteArrayList<JsonObject>()
    val withdrawals = CopyOnWriteArrayList<JsonObject>()
    val metalRecords = CopyOnWriteArrayList<JsonObject>()
    val cashRecords = CopyOnWriteArrayList<JsonObject>()
    val trades = CopyOnWriteArrayList<JsonObject>()
    val autoOrders = CopyOnWriteArrayList<JsonObject>()
    val alerts = CopyOnWriteArrayList<JsonObject>()
    val abacus = CopyOnWriteArrayList<JsonObject>()
    /** Yike recharge orders by recharge order number, with the payment behind each. */
    val yikeOrders = ConcurrentHashMap<String, Pair<JsonObject, ThirdPartyPayment>>()

    init {
        seed["metals"]?.jsonArray?.forEach { row ->
            val o = row.jsonObject
            metals.getOrPut(o.str("userId")!!.toLong()) { ConcurrentHashMap() }[o.str("metalType")!!.toInt()] =
                o.str("grams")!!.toBigDecimal()
        }
    }

    fun metal(userId: Long, type: Int): BigDecimal = metals[userId]?.get(type) ?: BigDecimal.ZERO

    fun addMetal(userId: Long, type: Int, delta: BigDecimal) {
        metals.getOrPut(userId) { ConcurrentHashMap() }.merge(type, delta, BigDecimal::add)
    }

    /**
     * One metal movement as infobycondition type 6 lists it under its recordType (buy, sell, inbound,
     * outbound): pm 1 adds to the balance, 0 takes from it; price is the money it moved.
     */
    fun recordMetal(
        userId: Long, type: Int, recordType: String, title: String, weight: BigDecimal, pm: Int,
        price: BigDecimal? = null, unitPrice: BigDecimal? = null, mark: String = "",
    ) {
        metalRecords += buildJsonObject {
            put("id", state.nextId().toString()); put("userId", userId); put("orderNo", "M${state.nextId()}")
            put("recordType", recordType); put("title", title); put("comeFor", title); put("remark", mark)
            put("number", grams(weight)); put("weight", grams(weight)); put("pm", pm)
            put("price", price?.text() ?: "0.00"); put("realTimePrice", unitPrice?.text())
            put("status", 1); put("metalType", type); put("mark", mark); put("createTime", now())
        }
    }

    /** One cash movement as infobycondition type 4 lists it: pm 1 is income, 0 an outgoing. */
    fun recordCash(userId: Long, title: String, amount: BigDecimal, pm: Int) {
        cashRecords += buildJsonObject {
            put("id", state.nextId().toString()); put("userId", userId); put("title", title)
            put("number", amount.text()); put("pm", pm); put("add_time", now())
        }
    }

    companion object {
        fun load(): WalletState = WalletState(loadSeed("seed-wallet.json"))
    }
}

private val walletStates: MutableMap<State, WalletState> = Collections.synchronizedMap(IdentityHashMap())
private val state get() = StubServer.state
val wallet: WalletState get() = walletStates.getOrPut(StubServer.state) { WalletState.load() }

private fun Route.walletGet(path: String, handler: suspend ApplicationCall.(User) -> Unit) = get(path) {
    state.userOf(call.request.headers[AUTH_HEADER])?.let { call.handler(it) } ?: call.fail("登录已过期，请重新登录", 401)
}

private fun Route.walletPost(path: String, handler: suspend ApplicationCall.(User) -> Unit) = post(path) {
    state.userOf(call.request.headers[AUTH_HEADER])?.let { call.handler(it) } ?: call.fail("登录已过期，请重新登录", 401)
}

private fun ApplicationCall.pageOf(items: List<JsonObject>): JsonObject {
    val p = request.queryParameters["page"]?.toIntOrNull() ?: 1
    val limit = request.queryParameters["limit"]?.toIntOrNull() ?: 10
    return page(items.reversed(), p, limit)
}

private fun amountOf(text: String?): BigDecimal? =
    text?.trim()?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }?.setScale(2, RoundingMode.HALF_UP)

/** The current recycle price of a metal, as the quotes give it. */
private fun recyclePrice(type: Int): BigDecimal? = state.metalPrices.firstOrNull { it.metalType == type }
    ?.let { money(it.baseSellPrice) + money(it.recycleAdjust) }

private fun buyPrice(type: Int): BigDecimal? = state.metalPrices.firstOrNull { it.metalType == type }
    ?.let { money(it.baseBuyPrice) + money(it.markup) }

private fun credit(user: User, amount: BigDecimal, title: String = "充值") {
    synchronized(user) { user.nowMoney = (money(user.nowMoney) + amount).text() }
    wallet.recordCash(user.userId, title, amount, 1)
}

/** A paid third-party recharge shows on recharge/list as settled. */
private fun settleRecharge(id: Long) {
    wallet.recharges.replaceAll { if (it.str("id") == id.toString()) JsonObject(it + mapOf("status" to JsonPrimitive(1), "paid" to JsonPrimitive(1))) else it }
}

fun Route.walletRoutes() {
    balanceRoutes()
    rechargeRoutes()
    metalRoutes()
    ledgerRoutes()
}

private fun Route.balanceRoutes() {
    walletGet("goldbalance/getBalance") { user ->
        ok(buildJsonObject { (1..3).forEach { put(it.toString(), grams(wallet.metal(user.userId, it))) } })
    }
    walletGet("user/balance") { user ->
        ok(buildJsonObject { put("nowMoney", user.nowMoney); put("balance", user.nowMoney) })
    }
    walletGet("automated/yue") { user ->
        ok(buildJsonObject {
            put("au-weight", grams(wallet.metal(user.userId, 1))); put("pt-weight", grams(wallet.metal(user.userId, 2)))
            put("ag-weight", grams(wallet.metal(user.userId, 3))); put("now-money", user.nowMoney)
        })
    }
    walletGet("extract/bank") { ok(JsonArray(wallet.bankNames.map(::JsonPrimitive))) }
    // Cash withdrawal: the amount leaves the balance at once and waits for review.
    walletPost("extract/cash") { user ->
        val body = body()
        val amount = amountOf(body.str("money") ?: body.str("amount")) ?: return@walletPost fail("请输入正确的提现金额")
        if (body.str("name").isNullOrBlank()) return@walletPost fail("请填写收款人姓名")
        val type = body.str("extractType").orEmpty()
        if (type == "bank" && body.str("cardum").isNullOrBlank()) return@walletPost fail("请填写银行卡号")
        if (type == "alipay" && body.str("alipayCode").isNullOrBlank()) return@walletPost fail("请填写支付宝账号")
        synchronized(user) {
            if (money(user.nowMoney) < amount) null else {
                user.nowMoney = (money(user.nowMoney) - amount).text(); user.nowMoney
            }
        } ?: return@walletPost fail("余额不足")
        wallet.withdrawals += buildJsonObject {
            put("id", state.nextId()); put("userId", user.userId); put("extractPrice", amount.text())
            put("balance", user.nowMoney); put("mark", body.str("bankName") ?: "支付宝"); put("status", 0); put("createTime", now())
        }
        wallet.recordCash(user.userId, "提现", amount, 0)
        ok(message = "提现申请已提交")
    }
    walletGet("extract/record2") { user -> ok(pageOf(wallet.withdrawals.filter { it.str("userId") == user.userId.toString() })) }
}

private fun Route.rechargeRoutes() {
    walletGet("recharge/list") { user -> ok(pageOf(wallet.recharges.filter { it.str("userId") == user.userId.toString() })) }
    // Transfer recharges carry the transfer's order number and voucher; they wait for review.
    for ((path, type) in listOf("user/recharge/alipay-transfer" to "alipay_transfer", "user/recharge/bank-transfer" to "bank_transfer")) {
        walletPost(path) { user ->
            val body = body()
            val amount = amountOf(body.str("price")) ?: return@walletPost fail("请输入正确的充值金额")
            if (body.str("orderNo").isNullOrBlank()) return@walletPost fail("请填写转账订单号")
            if ((body["rechargeImage"] as? JsonArray).isNullOrEmpty()) return@walletPost fail("请上传转账凭证")
            if (wallet.recharges.any { it.str("pinkBatch") == body.str("orderNo") }) return@walletPost fail("该转账订单号已提交")
            wallet.recharges += buildJsonObject {
                put("id", state.nextId()); put("userId", user.userId); put("price", amount.text())
                put("pinkBatch", body.str("orderNo")); put("status", 0); put("paid", 0); put("auditStatus", 0)
                put("rechargeType", type); put("createTime", now())
            }
            ok(message = "提交成功")
        }
    }
    walletPost("user/recharge/alipay/app/order") { user ->
        val body = body()
        val amount = amountOf(body.str("price") ?: body.str("amount")) ?: return@walletPost fail("请输入正确的充值金额")
        val id = state.nextId()
        val payment = state.createThirdPartyPayment("alipay", amount) { credit(user, amount); settleRecharge(id) }
        wallet.recharges += buildJsonObject {
            put("id", id); put("userId", user.userId); put("price", amount.text()); put("pinkBatch", payment.orderNo)
            put("status", 0); put("paid", 0); put("rechargeType", "alipay_app_v2"); put("createTime", now())
        }
        ok(buildJsonObject {
            put("orderNo", payment.orderNo); put("merchantCode", "stub"); put("principalAmount", amount.text())
            put("serviceFee", "0.00"); put("payAmount", amount.text())
            // alipayRequest is an unsigned query of app id, trade number and amount only. A real
            // Alipay app order string also carries the method, biz_content and a signature, which
            // the Alipay SDK needs before it can open a payment.
            put("alipayRequest", "app_id=stub&out_trade_no=${payment.orderNo}&total_amount=${amount.text()}"); put("paid", false)
        })
    }
    // Pre-order of a WeChat/Alipay recharge: the order waits for the third-party payment.
    walletPost("user/recharge/wechat-alipay") { user ->
        val body = body()
        val amount = amountOf(body.str("price")) ?: return@walletPost fail("请输入正确的充值金额")
        val payType = body.str("payType")?.takeIf { it.isNotBlank() } ?: return@walletPost fail("请选择支付方式")
        val id = state.nextId()
        val payment = state.createThirdPartyPayment(payType, amount) { credit(user, amount); settleRecharge(id) }
        wallet.recharges += buildJsonObject {
            put("id", id); put("userId", user.userId); put("price", amount.text()); put("pinkBatch", payment.orderNo)
            put("status", 0); put("paid", 0); put("rechargeType", payType); put("createTime", now())
        }
        ok(buildJsonObject { put("orderNo", payment.orderNo) })
    }
    walletGet("user/recharge/alipay/app/query") {
        val payment = state.payments[request.queryParameters["orderNo"].orEmpty()] ?: return@walletGet fail("订单不存在")
        ok(JsonPrimitive(payment.paid))
    }
    walletPost("user/recharge/yike/order") { user ->
        val body = body()
        val amount = amountOf(body.str("price")) ?: return@walletPost fail("请输入正确的充值金额")
        val method = body.str("paymentMethod").orEmpty()
        if (method != "YIKE_ALIPAY" && method != "YIKE_WECHAT") return@walletPost fail("不支持的支付方式")
        val rechargeNo = "YR${state.nextId()}"
        val payment = state.createThirdPartyPayment("yike", amount) { credit(user, amount) }
        val order = buildJsonObject {
            put("paymentNo", payment.orderNo); put("rechargeOrderNo", rechargeNo); put("checkoutToken", "ck-${state.nextId()}")
            put("checkoutTokenExpiresAt", LocalDateTime.now(CHINA).plusMinutes(15).format(WALLET_TIME)); put("paymentMethod", method)
            put("principalAmount", amount.text())
        }
        wallet.yikeOrders[rechargeNo] = order to payment
        ok(yikeOrderJson(rechargeNo)!!)
    }
    walletGet("user/recharge/yike/order/{no}") {
        ok(yikeOrderJson(parameters["no"].orEmpty()) ?: return@walletGet fail("充值订单不存在"))
    }
    walletPost("user/recharge/yike/order/{paymentNo}/checkout-token/refresh") {
        val paymentNo = parameters["paymentNo"].orEmpty()
        if (wallet.yikeOrders.values.none { it.second.orderNo == paymentNo }) return@walletPost fail("支付单不存在")
        ok(buildJsonObject {
            put("paymentNo", paymentNo); put("checkoutToken", "ck-${state.nextId()}")
            put("checkoutTokenExpiresAt", LocalDateTime.now(CHINA).plusMinutes(15).format(WALLET_TIME))
        })
    }
}

private fun yikeOrderJson(rechargeNo: String): JsonObject? {
    val (order, payment) = wallet.yikeOrders[rechargeNo] ?: return null
    return JsonObject(order + buildJsonObject {
        put("paymentStatus", if (payment.paid) "PAID" else "PENDING"); put("credited", payment.paid)
        put("creditStatus", if (payment.paid) "SUCCEEDED" else "PENDING")
    })
}

private fun Route.metalRoutes() {
    walletGet("infobycondition") { user ->
        val recordType = request.queryParameters["recordType"]
        val records = if (request.queryParameters["type"] == "4") wallet.cashRecords else wallet.metalRecords
        ok(pageOf(records.filter {
            it.str("userId") == user.userId.toString() && (recordType == null || it.str("recordType") == recordType)
        }))
    }
    walletGet("goldprincipal/list") { user ->
        val mine = wallet.trades.filter { it.str("userId") == user.userId.toString() }
        ok(JsonObject(pageOf(mine).filterKeys { it == "list" } + ("total" to JsonPrimitive(mine.size))))
    }
    // Buying metal with the balance at the current buy price.
    walletPost("metal/buy2") { user ->
        val body = body()
        val type = body.str("metalType")?.toIntOrNull() ?: return@walletPost fail("请选择金属类型")
        val amount = amountOf(body.str("amount")) ?: return@walletPost fail("请输入正确的金额")
        val price = buyPrice(type) ?: return@walletPost fail("当前价格不可用")
        synchronized(user) {
            if (money(user.nowMoney) < amount) null else { user.nowMoney = (money(user.nowMoney) - amount).text(); true }
        } ?: return@walletPost fail("余额不足")
        val weight = amount.divide(price, 3, RoundingMode.DOWN)
        wallet.addMetal(user.userId, type, weight)
        wallet.recordMetal(user.userId, type, "buy", "买料", weight, 1, amount, price)
        wallet.recordCash(user.userId, "买料", amount, 0)
        wallet.trades += buildJsonObject {
            put("id", state.nextId()); put("userId", user.userId); put("metalType", type); put("weight", grams(weight))
            put("price", price.text()); put("totalAmount", amount.text()); put("type", 1); put("createTime", now())
        }
        ok(message = "购买成功")
    }
    // Transfer: the receiver is found by phone and must carry the given real name.
    walletPost("user/material/transfer") { user ->
        val body = body()
        val type = body.str("goldType")?.toIntOrNull()?.takeIf { it in 1..3 } ?: return@walletPost fail("请选择金属类型")
        val weight = body.str("weight")?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: return@walletPost fail("请输入正确的克重")
        val receiver = state.userByPhone(body.str("phone").orEmpty().trim()) ?: return@walletPost fail("收料人不存在")
        if (receiver.userId == user.userId) return@walletPost fail("不能转料给自己")
        if (receiver.realName.isNullOrBlank() || receiver.realName != body.str("realName")?.trim()) return@walletPost fail("收料人姓名与账号不符")
        synchronized(wallet) {
            if (wallet.metal(user.userId, type) < weight) null else {
                wallet.addMetal(user.userId, type, weight.negate()); wallet.addMetal(receiver.userId, type, weight); true
            }
        } ?: return@walletPost fail("余额不足")
        wallet.recordMetal(user.userId, type, "outbound", "转料", weight, 0, mark = "转料给${receiver.nickname}")
        wallet.recordMetal(receiver.userId, type, "inbound", "收到${user.nickname}转料", weight, 1)
        ok(message = "转料成功")
    }
    // Selling metal for the balance at the current recycle price; the pay password must match.
    walletPost("metal/exchange2") { user ->
        val body = body()
        val type = body.str("metalType")?.toIntOrNull()?.takeIf { it in 1..3 } ?: return@walletPost fail("请选择金属类型")
        val weight = body.str("weight")?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: return@walletPost fail("请输入正确的克重")
        val stored = account.payPasswords[user.userId] ?: return@walletPost fail("请先设置支付密码")
        if (body.str("payPassword") != stored) return@walletPost fail("支付密码错误")
        val price = recyclePrice(type) ?: return@walletPost fail("当前价格不可用")
        val proceeds = (weight * price).setScale(2, RoundingMode.DOWN)
        synchronized(wallet) {
            if (wallet.metal(user.userId, type) < weight) null else { wallet.addMetal(user.userId, type, weight.negate()); true }
        } ?: return@walletPost fail("余额不足")
        credit(user, proceeds, "卖料")
        wallet.recordMetal(user.userId, type, "sell", "卖料", weight, 0, proceeds, price)
        ok(message = "出售成功")
    }
}

private fun Route.ledgerRoutes() {
    walletGet("automated/list") { user ->
        val metal = request.queryParameters["metalType"]
        val deal = request.queryParameters["dealType"]
        val mine = wallet.autoOrders.filter {
            it.str("userId") == user.userId.toString() && (metal == null || it.str("metalType") == metal) &&
                (deal == null || it.str("dealType") == deal)
        }
        ok(JsonObject(pageOf(mine) + ("total" to JsonPrimitive(mine.size))))
    }
    // create places an order; the same call with an id and flag 0 cancels it.
    walletPost("automated/create") { user ->
        val body = body()
        body.str("id")?.toLongOrNull()?.let { id ->
            val order = wallet.autoOrders.firstOrNull { it.str("id") == id.toString() && it.str("userId") == user.userId.toString() }
                ?: return@walletPost fail("订单不存在")
            wallet.autoOrders[wallet.autoOrders.indexOf(order)] = JsonObject(order + ("status" to JsonPrimitive(0)))
            return@walletPost ok(message = "订单已撤销")
        }
        val type = body.str("metalType")?.toIntOrNull()?.takeIf { it in 1..3 } ?: return@walletPost fail("请选择金属类型")
        val price = amountOf(body.str("price")) ?: return@walletPost fail("请输入正确的价格")
        val weight = body.str("weight")?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: return@walletPost fail("请输入正确的克重")
        if (wallet.metal(user.userId, type) < weight) return@walletPost fail("余额不足")
        wallet.autoOrders += buildJsonObject {
            put("id", state.nextId()); put("userId", user.userId); put("metalType", type); put("dealType", body.str("dealType") ?: "2")
            put("price", price.text()); put("weight", grams(weight)); put("status", 3); put("createTime", now())
        }
        ok(message = "提交成功")
    }
    walletGet("goldwarning/list") { user ->
        ok(buildJsonObject { put("list", JsonArray(wallet.alerts.filter { it.str("userId") == user.userId.toString() }.reversed())) })
    }
    walletPost("goldwarning/create") { user ->
        val body = body()
        val type = body.str("metalType")?.toIntOrNull()?.takeIf { it in 1..3 } ?: return@walletPost fail("请选择金属类型")
        val price = amountOf(body.str("price")) ?: return@walletPost fail("目标价格必须大于 0")
        wallet.alerts += buildJsonObject {
            put("id", state.nextId()); put("userId", user.userId); put("metalType", type); put("price", price.text())
            put("type", body.str("type")?.toIntOrNull() ?: 1); put("status", 0); put("createTime", now())
        }
        ok(message = "设置成功")
    }
    walletGet("goldwarning/delete") { user ->
        val id = request.queryParameters["id"]
        if (!wallet.alerts.removeIf { it.str("id") == id && it.str("userId") == user.userId.toString() }) return@walletGet fail("预警不存在")
        ok(message = "删除成功")
    }
    get("rtj/price/adjustnow") {
        val price = recyclePrice(1) ?: return@get call.fail("当前价格不可用")
        call.ok(buildJsonObject { put("sellPrice", price.text()); put("adjustPrice", price.text()) })
    }
    walletGet("abacus/list") { user ->
        val status = request.queryParameters["status"]
        val price = recyclePrice(1) ?: BigDecimal.ZERO
        val mine = wallet.abacus.filter {
            it.str("userId") == user.userId.toString() && (status == null || (it.str("status") == "true") == (status == "1"))
        }.map { abacusJson(it, price) }
        ok(JsonObject(pageOf(mine) + ("total" to JsonPrimitive(mine.size))))
    }
    walletPost("abacus/create") { user ->
        val body = body()
        val purchase = amountOf(body.str("purchasePrice")) ?: return@walletPost fail("请填写买入金额")
        val weight = body.str("weight")?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: return@walletPost fail("请填写克重")
        wallet.abacus += buildJsonObject {
            put("id", state.nextId()); put("userId", user.userId); put("status", true)
            put("purchasePrice", purchase.text()); put("weight", grams(weight)); put("createTime", now())
        }
        ok(message = "添加成功")
    }
    // Selling a record fixes its sell price; it moves from the buy list to the sell list.
    walletPost("abacus/update") { user ->
        val body = body()
        val id = body.str("id")
        val record = wallet.abacus.firstOrNull { it.str("id") == id && it.str("userId") == user.userId.toString() }
            ?: return@walletPost fail("记录不存在")
        val sell = amountOf(body.str("sellPrice")) ?: return@walletPost fail("请输入卖出价格")
        wallet.abacus[wallet.abacus.indexOf(record)] =
            JsonObject(record + mapOf("sellPrice" to JsonPrimitive(sell.text()), "status" to JsonPrimitive(false)))
        ok(message = "卖出成功")
    }
    walletGet("abacus/delete") { user ->
        val id = request.queryParameters["id"]
        if (!wallet.abacus.removeIf { it.str("id") == id && it.str("userId") == user.userId.toString() }) return@walletGet fail("记录不存在")
        ok(message = "删除成功")
    }
}

/** A ledger record with its totals: bought for weight × purchase price, valued at the sell price or today's price. */
private fun abacusJson(record: JsonObject, currentPrice: BigDecimal): JsonObject {
    val weight = record.str("weight")!!.toBigDecimal()
    val purchaseTotal = weight * money(record.str("purchasePrice")!!)
    val value = weight * (record.str("sellPrice")?.let(::money) ?: currentPrice)
    return JsonObject(record + mapOf(
        "purchaseTotalPrice" to JsonPrimitive(purchaseTotal.text()),
        "estimatedValue" to JsonPrimitive(value.text()),
        "estimatedRevenue" to JsonPrimitive((value - purchaseTotal).text()),
    ))
}
