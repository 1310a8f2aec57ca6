/*
 * Stand-in for the shop's metal withdraw (提货) backend, which can't be had here (see StubServer.kt):
 * a withdraw order takes its weight off the user's metal balance (WalletRoutes' WalletState), the
 * order list pages the user's orders newest first, and cancelling a submitted order returns the
 * weight. State lives in memory per server start.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val GOLD_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** Withdraw status codes as the app parses them: 0 submitted, 4 cancelled. */
private const val SUBMITTED = "0"
private const val CANCELLED = "4"

/** One withdraw order of a user; status changes on cancel. */
private class WithdrawOrder(val userId: Long, val json: JsonObject, @Volatile var status: String)

private class GoldState {
    val withdrawOrders = CopyOnWriteArrayList<WithdrawOrder>()
}

private val goldStates: MutableMap<State, GoldState> = Collections.synchronizedMap(IdentityHashMap())
private val gold: GoldState get() = goldStates.getOrPut(StubServer.state) { GoldState() }

private suspend fun ApplicationCall.goldUser(): User? =
    StubServer.state.userOf(request.headers[AUTH_HEADER]) ?: run { fail("登录已过期，请重新登录", 401); null }

private fun WithdrawOrder.toJson(): JsonObject = JsonObject(json + ("status" to kotlinx.serialization.json.JsonPrimitive(status)))

fun Route.goldRoutes() {
    // Metal withdraw by weight: 1g to 10000g, taken off the metal balance at once.
    post("goldprincipal/plate-exchange2") {
        val user = call.goldUser() ?: return@post
        val body = call.body()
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
        wallet.recordMetal(user.userId, metalType, "提货", weight, pm = 0)
        val id = StubServer.state.nextId()
        val json = buildJsonObject {
            put("id", id); put("orderNo", "TH$id"); put("metalType", metalType)
            put("plateWeight", weight.toPlainString())
            put("deliveryType", if (body.str("fulfillmentType") == "SELF_PICKUP") 2 else 1)
            put("createTime", LocalDateTime.now().format(GOLD_TIME))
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
        val metalType = order.json.str("metalType")!!.toInt()
        val weight = order.json.str("plateWeight")!!.toBigDecimal()
        wallet.addMetal(user.userId, metalType, weight)
        wallet.recordMetal(user.userId, metalType, "提货取消", weight, pm = 1)
        call.ok()
    }
}
