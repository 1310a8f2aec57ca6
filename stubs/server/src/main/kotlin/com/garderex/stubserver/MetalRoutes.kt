/*
 * Stand-in for the shop's metal pickup reservation backend, which can't be had here (see StubServer.kt):
 * the gold-bar inventory per metal, the bookable days for a weight (a fixed number of reservations a
 * day over the next 14 days), and reservations that hold their weight off the user's metal balance
 * (WalletRoutes' WalletState) and their bars off the inventory until cancelled. A booked reservation
 * whose day has come is ready for pickup: its pickup order (GoldRoutes' goldprincipal/plate-exchange2)
 * is tied to it, and paying that order completes it; its courier choices (shipping/checkout-options, business
 * PLATE) are priced as the custom factory's. State lives in memory per server start; seed-wallet.json's
 * reservations are booked by the back office for the day the server starts, their weight already off the balance.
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
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private val METAL_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** Reservation status codes as the app shows them: 1 booked, 2 completed (its pickup order paid), 3 cancelled. */
private const val BOOKED = 1
private const val COMPLETED = 2
private const val CANCELLED = 3

/** Reservations a day can take. */
private const val DAILY_QUOTA = 3

/** Plate (non-bar) fee per gram by metal code. */
private val PLATE_FEE = mapOf(1 to "8.00", 2 to "10.00", 3 to "1.00")

private class Bar(val id: Long, val metalType: Int, val barType: String, val unitWeight: BigDecimal, val feePerGram: String, @Volatile var stock: Int)

internal class Reservation(val userId: Long, val id: Long, val json: JsonObject, val bars: Map<Long, Int>, @Volatile var status: Int) {
    /** The unpaid or paid pickup order made from this reservation, if any. */
    @Volatile var pickupOrderNo: String? = null
}

private class MetalState {
    val bars = listOf(
        Bar(1, 1, "10g金条", BigDecimal("10"), "12.00", 20),
        Bar(2, 1, "20g金条", BigDecimal("20"), "11.00", 10),
        Bar(3, 1, "50g金条", BigDecimal("50"), "10.00", 5),
        Bar(4, 2, "20g铂金条", BigDecimal("20"), "15.00", 5),
        Bar(5, 3, "100g银条", BigDecimal("100"), "1.50", 10),
    )
    val reservations = CopyOnWriteArrayList(loadSeed("seed-wallet.json")["reservations"]?.jsonArray.orEmpty().map { it.jsonObject }.map {
        Reservation(it.str("userId")!!.toLong(), it.str("id")!!.toLong(), JsonObject(it - "userId" + ("reservationDate" to JsonPrimitive(LocalDate.now(CHINA).toString()))), emptyMap(), BOOKED)
    })
}

private val metalStates: MutableMap<State, MetalState> = Collections.synchronizedMap(IdentityHashMap())
private val metalOps: MetalState get() = metalStates.getOrPut(StubServer.state) { MetalState() }

private suspend fun ApplicationCall.metalUser(): User? =
    StubServer.state.userOf(request.headers[AUTH_HEADER]) ?: run { fail("登录已过期，请重新登录", 401); null }

/** The pickup action the app offers (its reason when none): order, pay the order made, or view the paid one. */
private fun Reservation.pickup(): Pair<String, String> = when {
    status == COMPLETED -> "VIEW_ORDER" to ""
    status != BOOKED -> "" to ""
    pickupOrderNo != null -> "CONTINUE_PAYMENT" to ""
    LocalDate.parse(json.str("reservationDate")).isAfter(LocalDate.now(CHINA)) -> "" to "未到预约日期，暂不可提货"
    else -> "CREATE_ORDER" to ""
}

private fun Reservation.toJson(): JsonObject = pickup().let { (action, reason) ->
    JsonObject(json + mapOf("status" to JsonPrimitive(status), "pickupAction" to JsonPrimitive(action), "pickupBlockedReason" to JsonPrimitive(reason)))
}

/** The reservation [id] of [userId] if its pickup may be ordered or paid now (goldprincipal/plate-exchange2), else null. */
internal fun pickupReservation(userId: Long, id: Long?): Reservation? =
    metalOps.reservations.firstOrNull { it.userId == userId && it.id == id }?.takeIf { it.pickup().first in setOf("CREATE_ORDER", "CONTINUE_PAYMENT") }

/** The reservation's pickup order is paid: the reservation is completed. */
internal fun Reservation.pickupPaid() { status = COMPLETED }

/** Books a reservation whose weight and bars are already held off the balance and the inventory. */
private fun book(userId: Long, metalType: Int, date: LocalDate, weight: BigDecimal, barItems: Map<Long, Int>, remark: String, fee: BigDecimal): JsonObject {
    wallet.recordMetal(userId, metalType, "outbound", "预约提货", weight, pm = 0)
    val id = StubServer.state.nextId()
    val json = buildJsonObject {
        put("id", id); put("orderNo", "YY$id"); put("reservationDate", date.toString()); put("metalType", metalType)
        put("reservedWeight", weight.toPlainString()); put("remark", remark)
        put("createTime", LocalDateTime.now(CHINA).format(METAL_TIME)); put("serviceFee", fee.text())
    }
    metalOps.reservations += Reservation(userId, id, json, barItems, BOOKED)
    log("reservation YY$id user $userId metal $metalType ${weight}g on $date")
    return json
}

private fun booked(date: String): Int = metalOps.reservations.count { it.status == BOOKED && it.json.str("reservationDate") == date }

fun Route.metalPickupRoutes() {
    get("gold-bar/inventory/list") {
        call.metalUser() ?: return@get
        val metalType = call.request.queryParameters["metalType"]?.toIntOrNull()
        call.ok(JsonArray(metalOps.bars.filter { metalType == null || it.metalType == metalType }.map { bar ->
            buildJsonObject {
                put("id", bar.id); put("barType", bar.barType); put("name", bar.barType)
                put("unitWeight", bar.unitWeight.toPlainString()); put("stock", bar.stock); put("feePerGram", bar.feePerGram)
            }
        }))
    }
    // The next 14 days from tomorrow; a day is bookable while it has fewer than DAILY_QUOTA bookings
    // and the weight is within the user's balance.
    get("plate-reservation/quotaByWeight") {
        val user = call.metalUser() ?: return@get
        val metalType = call.request.queryParameters["metalType"]?.toIntOrNull() ?: return@get call.fail("金属类型异常")
        val weight = call.request.queryParameters["weight"]?.toBigDecimalOrNull() ?: return@get call.fail("克重无效")
        val enough = weight > BigDecimal.ZERO && wallet.metal(user.userId, metalType) >= weight
        val today = LocalDate.now(CHINA)
        call.ok(JsonArray((1L..14L).map { today.plusDays(it).toString() }.map { date ->
            buildJsonObject { put("date", date); put("canReserve", enough && booked(date) < DAILY_QUOTA) }
        }))
    }
    post("plate-reservation/create") {
        val user = call.metalUser() ?: return@post
        val body = call.body()
        val metalType = body.str("metalType")?.toIntOrNull()?.takeIf { it in 1..3 } ?: return@post call.fail("金属类型异常")
        val date = body.str("reservationDate")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.takeIf { it.isAfter(LocalDate.now(CHINA)) } ?: return@post call.fail("预约日期无效")
        val weight = body.str("reservedWeight")?.toBigDecimalOrNull()?.setScale(3, RoundingMode.DOWN)
            ?.takeIf { it > BigDecimal.ZERO } ?: return@post call.fail("请输入有效克重")
        val barItems = (body["barItems"] as? JsonArray).orEmpty().map { it.jsonObject }
            .associate { (it.str("goldBarInventoryId")?.toLongOrNull() ?: 0L) to (it.str("barCount")?.toIntOrNull() ?: 0) }
            .filterValues { it > 0 }
        val result: String? = synchronized(metalOps) {
            val bars = barItems.mapKeys { (id, _) -> metalOps.bars.firstOrNull { it.id == id && it.metalType == metalType } }
            when {
                bars.keys.any { it == null } -> "金条规格不存在"
                bars.any { (bar, count) -> bar!!.stock < count } -> "金条库存不足"
                bars.entries.sumOf { (bar, count) -> bar!!.unitWeight * count.toBigDecimal() } > weight -> "金条克重超过预约克重"
                booked(date.toString()) >= DAILY_QUOTA -> "该日期预约已满"
                wallet.metal(user.userId, metalType) < weight -> "余料不足"
                else -> {
                    bars.forEach { (bar, count) -> bar!!.stock -= count }
                    wallet.addMetal(user.userId, metalType, weight.negate())
                    null
                }
            }
        }
        if (result != null) return@post call.fail(result)
        val barWeight = barItems.entries.sumOf { (id, count) -> metalOps.bars.first { it.id == id }.unitWeight * count.toBigDecimal() }
        val fee = barItems.entries.sumOf { (id, count) -> metalOps.bars.first { it.id == id }.let { it.unitWeight * count.toBigDecimal() * it.feePerGram.toBigDecimal() } } +
            (weight - barWeight) * PLATE_FEE.getValue(metalType).toBigDecimal()
        call.ok(book(user.userId, metalType, date, weight, barItems, body.str("remark").orEmpty(), fee))
    }
    // The couriers of a ready reservation's delivery, priced by courierPrice (SVIP members pay half).
    get("shipping/checkout-options") {
        val user = call.metalUser() ?: return@get
        if (call.request.queryParameters["business"] != "PLATE") return@get call.fail("暂不支持该业务")
        pickupReservation(user.userId, call.request.queryParameters["id"]?.toLongOrNull()) ?: return@get call.fail("当前预约不可提货")
        call.ok(JsonArray(listOf(2 to "顺丰陆运", 3 to "顺丰空运", 4 to "顺丰到付").map { (type, name) ->
            buildJsonObject {
                put("expressType", type); put("name", name); put("baseFee", courierPrice(type, false)!!.text())
                put("shippingFee", courierPrice(type, user.svip)!!.text()); put("cod", type == 4)
            }
        }))
    }
    get("plate-reservation/my-reservations") {
        val user = call.metalUser() ?: return@get
        val p = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 20
        call.ok(page(metalOps.reservations.filter { it.userId == user.userId }.reversed().map { it.toJson() }, p, limit))
    }
    get("plate-reservation/detail/{id}") {
        val user = call.metalUser() ?: return@get
        val id = call.parameters["id"]?.toLongOrNull()
        val reservation = metalOps.reservations.firstOrNull { it.userId == user.userId && it.id == id } ?: return@get call.fail("预约不存在")
        call.ok(reservation.toJson())
    }
    // Only a booked reservation without a pickup order can be cancelled; its weight goes back to the balance and its bars to the inventory.
    post("plate-reservation/cancel/{id}") {
        val user = call.metalUser() ?: return@post
        val id = call.parameters["id"]?.toLongOrNull()
        val reservation = metalOps.reservations.firstOrNull { it.userId == user.userId && it.id == id } ?: return@post call.fail("预约不存在")
        val cancelled = synchronized(metalOps) {
            if (reservation.status != BOOKED || reservation.pickupOrderNo != null) false else {
                reservation.status = CANCELLED
                reservation.bars.forEach { (barId, count) -> metalOps.bars.first { it.id == barId }.stock += count }
                true
            }
        }
        if (!cancelled) return@post call.fail("当前状态不可取消")
        val metalType = reservation.json.str("metalType")!!.toInt()
        val weight = reservation.json.str("reservedWeight")!!.toBigDecimal()
        wallet.addMetal(user.userId, metalType, weight)
        wallet.recordMetal(user.userId, metalType, "inbound", "预约取消", weight, pm = 1)
        call.ok()
    }
}
