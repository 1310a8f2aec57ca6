/*
 * Shopping routes of the stand-in business API that the product, review and cart pages call:
 * pre-orders from the cart or a buy-now (order/pre/order, priced by OrderRoutes' createPreOrder),
 * the search keywords, product reviews and publishing one (order/comment and its v2), and the
 * gold-bar cart held in memory per user. Shapes follow the app's PreOrderRequest,
 * PreOrderResultDto, SearchKeywordDto, ProductReviewPageDto, SubmitProductReviewRequest and
 * GoldBarCartItemDto.
 */
package com.garderex.stubserver

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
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

private class GoldBarCartLine(val id: Long, val productId: Long, var quantity: Int, var deliveryType: Int)

private val goldBarCartsOf: MutableMap<State, ConcurrentHashMap<Long, CopyOnWriteArrayList<GoldBarCartLine>>> = Collections.synchronizedMap(IdentityHashMap())

/** Gold-bar cart lines per user id, of this server start. */
private val goldBarCarts get() = goldBarCartsOf.getOrPut(StubServer.state) { ConcurrentHashMap() }

private val reviewsOf: MutableMap<State, CopyOnWriteArrayList<JsonObject>> = Collections.synchronizedMap(IdentityHashMap())

/** Published reviews of this server start, newest last; the seed's come before them. */
private val reviews get() = reviewsOf.getOrPut(StubServer.state) { CopyOnWriteArrayList() }

private suspend fun ApplicationCall.shopUser(): User? =
    StubServer.state.userOf(request.headers[AUTH_HEADER]) ?: run { fail("登录已过期，请重新登录", 401); null }

private fun goldBar(id: Long?): JsonObject? = StubServer.state.list("goldBarProducts").firstOrNull { it.str("id")?.toLongOrNull() == id }

/** The user's gold-bar cart lines [ids] as product id and quantity, or null when one is not in the cart. */
fun goldBarCartSelection(userId: Long, ids: List<Long>): List<Pair<Long, Int>>? =
    ids.map { id -> goldBarCarts[userId]?.firstOrNull { it.id == id }?.let { it.productId to it.quantity } ?: return null }

/** Takes the lines a locked checkout ordered out of the user's gold-bar cart. */
fun removeGoldBarCartLines(userId: Long, ids: List<Long>) {
    goldBarCarts[userId]?.removeIf { it.id in ids }
}

private fun goldBarLine(line: GoldBarCartLine): JsonObject? {
    val p = goldBar(line.productId) ?: return null
    return buildJsonObject {
        put("id", line.id); put("productId", line.productId); put("productName", p.str("name"))
        put("productImage", p["images"]?.jsonArray?.firstOrNull()?.let { (it as JsonPrimitive).content })
        put("metalType", p.str("metalType")?.toInt()); put("unitWeight", p.str("weight")); put("quantity", line.quantity)
        put("stock", p.str("stock")?.toInt() ?: 0); put("deliveryType", line.deliveryType)
        put("laborFee", p.str("laborFee")); put("extraFee", p.str("extraFee"))
    }
}

fun Route.shopRoutes() {
    post("order/pre/order") {
        val user = call.shopUser() ?: return@post
        val body = call.body()
        val details = body["orderDetails"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        // Cart lines carry only their cart id; a buy-now carries the product and its count.
        val items = details.map { d ->
            val cartId = d.str("shoppingCartId")?.toLongOrNull()
            if (cartId != null) {
                val (productId, quantity) = cartLine(user.userId, cartId) ?: return@post call.fail("购物车商品不存在")
                PreOrderItem(productId, quantity, cartId = cartId)
            } else {
                PreOrderItem(d.str("productId")?.toLongOrNull() ?: 0L, d.str("productNum")?.toIntOrNull() ?: 0, d.str("attrValueId")?.toLongOrNull())
            }
        }
        val mallType = body.str("mallType")?.toIntOrNull() ?: 0
        val preOrderNo = StubServer.state.createPreOrder(user, mallType, items, body.str("liveRoomId")?.toLongOrNull())
            ?: return@post call.fail("商品不存在或库存不足")
        call.ok(buildJsonObject { put("preOrderNo", preOrderNo) })
    }
    get("search/keyword") {
        val names = StubServer.state.list("products").sortedByDescending { it.str("sales")?.toIntOrNull() ?: 0 }.take(6)
        call.ok(JsonArray(names.map { p -> buildJsonObject { put("title", p.str("storeName")) } }))
    }
    get("reply/list/{productId}") {
        val q = call.request.queryParameters
        val productId = call.parameters["productId"]
        val all = (StubServer.state.list("reviews") + reviews).filter { it.str("productId") == productId }.reversed()
        // type 1/2/3: good (4-5), middling (3), poor (1-2) scores; 0 all.
        val filtered = when (q["type"]?.toIntOrNull()) {
            1 -> all.filter { (it.str("score")?.toInt() ?: 5) >= 4 }
            2 -> all.filter { it.str("score")?.toInt() == 3 }
            3 -> all.filter { (it.str("score")?.toInt() ?: 5) <= 2 }
            else -> all
        }
        val paged = page(filtered, q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 20)
        call.ok(buildJsonObject { put("list", paged.getValue("list")); put("total", filtered.size); put("count", all.size) })
    }
    for (path in listOf("order/comment", "order/comment/v2")) {
        post(path) {
            val user = call.shopUser() ?: return@post
            val body = call.body()
            val order = StubServer.state.orderBook.order(user, body.str("orderNo")) ?: return@post call.fail("订单不存在")
            val productId = body.str("productId")?.toLongOrNull()
            if (order.lines.none { it.productId == productId }) return@post call.fail("订单中没有该商品")
            if (order.status != 2) return@post call.fail("确认收货后才能评价")
            val comment = body.str("comment")?.trim().orEmpty()
            if (comment.isEmpty()) return@post call.fail("请填写评价内容")
            if (reviews.any { it.str("orderNo") == order.orderNo && it.str("productId") == productId.toString() }) return@post call.fail("该商品已评价")
            val anonymous = body.str("anonymous") == "true"
            reviews += buildJsonObject {
                put("id", StubServer.state.nextId()); put("uid", user.userId); put("orderNo", order.orderNo); put("productId", productId)
                put("score", body.str("productScore")?.toIntOrNull() ?: 5); put("comment", comment)
                put("pics", JsonArray(body.str("pics").orEmpty().split(",").filter { it.isNotBlank() }.map(::JsonPrimitive)))
                put("nickname", if (anonymous) "匿名用户" else user.nickname); put("sku", body.str("sku").orEmpty())
                put("createTime", LocalDateTime.now(CHINA).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
            }
            // Once every line of the order is reviewed, the order is done (status 3).
            if (order.lines.all { l -> reviews.any { it.str("orderNo") == order.orderNo && it.str("productId") == l.productId.toString() } }) order.status = 3
            log("review ${order.orderNo} product $productId by ${user.userId}")
            call.ok()
        }
    }
    get("gold-bar/cart/list") {
        val user = call.shopUser() ?: return@get
        call.ok(JsonArray(goldBarCarts[user.userId].orEmpty().mapNotNull(::goldBarLine)))
    }
    post("gold-bar/cart/add") {
        val user = call.shopUser() ?: return@post
        val body = call.body()
        val productId = body.str("productId")?.toLongOrNull()
        val quantity = body.str("quantity")?.toIntOrNull() ?: 0
        val p = goldBar(productId) ?: return@post call.fail("商品不存在")
        if (quantity <= 0) return@post call.fail("购买数量有误")
        val lines = goldBarCarts.getOrPut(user.userId) { CopyOnWriteArrayList() }
        val line = lines.firstOrNull { it.productId == productId }
        val total = (line?.quantity ?: 0) + quantity
        if (total > (p.str("stock")?.toIntOrNull() ?: 0)) return@post call.fail("库存不足")
        val deliveryType = body.str("deliveryType")?.toIntOrNull() ?: 1
        if (line != null) {
            line.quantity = total; line.deliveryType = deliveryType
        } else {
            lines += GoldBarCartLine(StubServer.state.nextId(), productId!!, quantity, deliveryType)
        }
        call.ok()
    }
    post("gold-bar/cart/update") {
        val user = call.shopUser() ?: return@post
        val body = call.body()
        val line = goldBarCarts[user.userId]?.firstOrNull { it.id == body.str("id")?.toLongOrNull() } ?: return@post call.fail("购物车商品不存在")
        val quantity = body.str("quantity")?.toIntOrNull() ?: 0
        if (quantity <= 0) return@post call.fail("购买数量有误")
        if (quantity > (goldBar(line.productId)?.str("stock")?.toIntOrNull() ?: 0)) return@post call.fail("库存不足")
        line.quantity = quantity
        body.str("deliveryType")?.toIntOrNull()?.let { line.deliveryType = it }
        call.ok()
    }
    post("gold-bar/cart/delete/{id}") {
        val user = call.shopUser() ?: return@post
        val id = call.parameters["id"]?.toLongOrNull()
        if (goldBarCarts[user.userId]?.removeIf { it.id == id } != true) return@post call.fail("购物车商品不存在")
        call.ok()
    }
    post("gold-bar/cart/clear") {
        val user = call.shopUser() ?: return@post
        goldBarCarts.remove(user.userId)
        call.ok()
    }
}
