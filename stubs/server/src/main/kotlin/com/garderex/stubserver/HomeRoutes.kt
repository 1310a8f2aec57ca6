/*
 * Shop routes of the stand-in business API: categories, the product list with category and keyword
 * filters, the home page's category range and category products, gold bars, merchant stores,
 * product detail, all brands, a per-user cart held in memory (a cart holds what was
 * added; count, quantity and delete act on it) and the shopping tab's catalogue (shop/catalog/config and products).
 * Shapes follow the app's ProductDto, CategoryDto, CartListDataDto, CartItemDto, ShoppingConfigDto
 * and ShoppingPageDto.
 */
package com.garderex.stubserver

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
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

private class CartLine(val id: Long, val productId: Long, var quantity: Int)

/** Cart lines per user id, for one server start (as the other routes' state). */
private val cartsByState: MutableMap<State, ConcurrentHashMap<Long, CopyOnWriteArrayList<CartLine>>> = Collections.synchronizedMap(IdentityHashMap())
private val carts get() = cartsByState.getOrPut(StubServer.state) { ConcurrentHashMap() }

private fun ApplicationCall.userOrNull(): User? = StubServer.state.userOf(request.headers[AUTH_HEADER])

private fun product(id: Long?): JsonObject? = StubServer.state.list("products").firstOrNull { it.str("id")?.toLongOrNull() == id }

/** The (product id, quantity) of [userId]'s cart line [id]; [remove] takes the line out (an order was made of it). */
fun cartLine(userId: Long, id: Long, remove: Boolean = false): Pair<Long, Int>? =
    carts[userId]?.firstOrNull { it.id == id }?.also { if (remove) carts[userId]?.remove(it) }?.let { it.productId to it.quantity }

private fun cartItem(line: CartLine): JsonObject? {
    val p = product(line.productId) ?: return null
    return buildJsonObject {
        put("id", line.id); put("productId", line.productId); put("cartNum", line.quantity)
        put("stock", p.str("stock")?.toIntOrNull() ?: 0); put("price", p.str("price")); put("storePrice", itemPrice(p).text()); put("storeName", p.str("storeName"))
        put("image", p.str("image")); put("suk", "默认"); put("attrStatus", (p.str("stock")?.toIntOrNull() ?: 0) > 0); put("pricingMode", p.str("pricingMode")?.toIntOrNull())
        put("productInfo", p)
    }
}

/** A product as the home and store lists show it, with its merchant's name and logo. */
private fun homeProduct(p: JsonObject): JsonObject {
    val m = StubServer.state.list("merchants").firstOrNull { it.str("id") == p.str("merId") } ?: return p
    return JsonObject(p + ("merchant" to buildJsonObject {
        put("id", m.str("id")?.toLong()); put("merchantName", m.str("merchantName")); put("merchantLogo", m.str("merchantLogo"))
    }))
}

fun Route.homeShopRoutes() {
    get("/api/v2/brands") { call.ok(JsonArray(StubServer.state.list("brands").map { JsonObject(it - "home") })) }
    route("/api/front") {
        get("category") { call.ok(JsonArray(StubServer.state.list("categories"))) }
        get("products") {
            val q = call.request.queryParameters
            val cid = q["cid"]
            val keyword = q["keyword"]?.trim().orEmpty()
            val items = StubServer.state.list("products")
                .filter { cid == null || it.str("cateId")?.split(",")?.contains(cid) == true }
                .filter { keyword.isEmpty() || it.str("storeName").orEmpty().contains(keyword) || it.str("storeInfo").orEmpty().contains(keyword) }
            val paged = page(items, q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 10)
            call.ok(buildJsonObject { put("list", paged.getValue("list")) })
        }
        get("index/category/range") {
            // Each top-level category with its children, as the home page's category tabs read them.
            val all = StubServer.state.list("categories")
            call.ok(JsonArray(all.filter { it.str("pid") == "0" }.map { parent ->
                buildJsonObject {
                    put("parent", buildJsonObject { put("id", parent.str("id")?.toLong()); put("name", parent.str("name")); put("extra", parent.str("pic")) })
                    put("children", JsonArray(all.filter { it.str("pid") == parent.str("id") }.map { child ->
                        buildJsonObject { put("id", child.str("id")?.toLong()); put("name", child.str("name")) }
                    }))
                }
            }))
        }
        get("index/product/category/{id}") {
            // A category's products include those of its sub-categories.
            val id = call.parameters["id"].orEmpty()
            val ids = setOf(id) + StubServer.state.list("categories").filter { it.str("pid") == id }.mapNotNull { it.str("id") }
            val items = StubServer.state.list("products").filter { p -> p.str("cateId").orEmpty().split(",").any { it in ids } }
            val q = call.request.queryParameters
            val paged = page(items.map { homeProduct(withExchanges(it)) }, q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 10)
            call.ok(buildJsonObject { put("list", paged.getValue("list")) })
        }
        get("gold-bar/category/list") { call.ok(JsonArray(StubServer.state.list("goldBarCategories"))) }
        get("gold-bar/product/list") {
            val categoryId = call.request.queryParameters["categoryId"]
            call.ok(JsonArray(StubServer.state.list("goldBarProducts").filter { categoryId == null || it.str("categoryId") == categoryId }))
        }
        get("gold-bar/product/detail/{id}") {
            val p = StubServer.state.list("goldBarProducts").firstOrNull { it.str("id") == call.parameters["id"] } ?: return@get call.fail("商品不存在")
            call.ok(p)
        }
        get("sbmerchant/info") {
            val id = call.request.queryParameters["merchantId"]
            val m = StubServer.state.list("merchants").firstOrNull { it.str("id") == id } ?: return@get call.fail("店铺不存在")
            val products = StubServer.state.list("products").filter { it.str("merId") == id }
            call.ok(JsonObject(m + ("statistics" to buildJsonObject {
                put("sales", products.sumOf { (it.str("sales")?.toLongOrNull() ?: 0) + (it.str("ficti")?.toLongOrNull() ?: 0) })
                put("rating", StubServer.state.list("brands").firstOrNull { it.str("merchantId") == id }?.str("rating"))
                put("fans", StubServer.state.list("brands").firstOrNull { it.str("merchantId") == id }?.str("followerCount")?.toLongOrNull() ?: 0)
                put("notes", 0)
            })))
        }
        get("index/product/backup/1") {
            // One merchant's products, nested under productList as the store page reads them.
            val q = call.request.queryParameters
            val items = StubServer.state.list("products").filter { q["merchantId"] == null || it.str("merId") == q["merchantId"] }
            val paged = page(items.map(::homeProduct), q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 10)
            call.ok(buildJsonObject { put("productList", buildJsonObject { put("list", paged.getValue("list")) }) })
        }
        get("product/detail/{id}") {
            val p = product(call.parameters["id"]?.toLongOrNull()) ?: return@get call.fail("商品不存在")
            val merchant = StubServer.state.list("merchants").firstOrNull { it.str("id") == p.str("merId") }
            call.ok(buildJsonObject {
                put("productInfo", p); put("productAttr", JsonArray(emptyList())); put("productValue", JsonObject(emptyMap()))
                merchant?.let { put("sbMerchant", it) }
            })
        }
        get("cart/list") {
            val user = call.userOrNull() ?: return@get call.fail("登录已过期，请重新登录", 401)
            // isValid=true lists the lines whose product still has stock, false the lapsed ones.
            val valid = call.request.queryParameters["isValid"] != "false"
            val lines = carts[user.userId].orEmpty().mapNotNull(::cartItem).filter { ((it.str("stock")?.toIntOrNull() ?: 0) > 0) == valid }
            call.ok(buildJsonObject { put("list", JsonArray(lines)); put("total", lines.size) })
        }
        get("cart/count") {
            val user = call.userOrNull() ?: return@get call.fail("登录已过期，请重新登录", 401)
            val lines = carts[user.userId].orEmpty()
            // numType true counts pieces, false counts lines.
            val count = if (call.request.queryParameters["numType"] == "true") lines.sumOf { it.quantity } else lines.size
            call.ok(JsonPrimitive(count))
        }
        post("cart/save") {
            val user = call.userOrNull() ?: return@post call.fail("登录已过期，请重新登录", 401)
            val body = call.receiveJson()
            val productId = body.str("productId")?.toLongOrNull()
            val quantity = body.str("cartNum")?.toIntOrNull() ?: 0
            val p = product(productId) ?: return@post call.fail("商品不存在")
            if (quantity <= 0) return@post call.fail("购买数量有误")
            val lines = carts.getOrPut(user.userId) { CopyOnWriteArrayList() }
            val line = lines.firstOrNull { it.productId == productId }
            val total = (line?.quantity ?: 0) + quantity
            if (total > (p.str("stock")?.toIntOrNull() ?: 0)) return@post call.fail("库存不足")
            if (line != null) line.quantity = total else lines += CartLine(StubServer.state.nextId(), productId!!, quantity)
            log("cart/save user ${user.userId}: product $productId x$quantity")
            call.ok(buildJsonObject { put("cartId", (line ?: lines.last()).id) })
        }
        post("cart/num") {
            val user = call.userOrNull() ?: return@post call.fail("登录已过期，请重新登录", 401)
            val form = call.receiveParameters()
            val line = carts[user.userId]?.firstOrNull { it.id == form["id"]?.toLongOrNull() } ?: return@post call.fail("购物车商品不存在")
            val number = form["number"]?.toIntOrNull() ?: 0
            if (number <= 0) return@post call.fail("购买数量有误")
            if (number > (product(line.productId)?.str("stock")?.toIntOrNull() ?: 0)) return@post call.fail("库存不足")
            line.quantity = number
            call.ok()
        }
        post("cart/delete") {
            val user = call.userOrNull() ?: return@post call.fail("登录已过期，请重新登录", 401)
            val ids = call.receiveParameters()["ids"].orEmpty().split(",").mapNotNull { it.trim().toLongOrNull() }.toSet()
            carts[user.userId]?.removeIf { it.id in ids }
            call.ok()
        }
        get("shop/catalog/config") {
            // Departments are the top-level categories with their children; the filter groups are seeded.
            val all = StubServer.state.list("categories")
            call.ok(buildJsonObject {
                put("departments", JsonArray(all.filter { it.str("pid") == "0" }.map { d ->
                    buildJsonObject {
                        put("code", d.str("id")); put("name", d.str("name"))
                        put("categories", JsonArray(all.filter { it.str("pid") == d.str("id") }.map { c ->
                            buildJsonObject { put("id", c.str("id")?.toLong()); put("name", c.str("name")) }
                        }))
                    }
                }))
                put("groups", JsonArray(StubServer.state.list("catalogGroups").map { g ->
                    JsonObject(g + ("options" to JsonArray(g["options"]?.jsonArray.orEmpty().map { JsonObject(it.jsonObject - "pricingMode") })))
                }))
            })
        }
        get("shop/catalog/products") {
            val q = call.request.queryParameters
            val categories = StubServer.state.list("categories")
            val ids = q["categoryId"]?.let { setOf(it) }
                ?: q["department"]?.let { d -> setOf(d) + categories.filter { it.str("pid") == d }.mapNotNull { it.str("id") } }
            // An option stands for a pricing mode; the fee range is the labour cost per gram.
            val chosen = q["options"].orEmpty().split(",").filter { it.isNotBlank() }.toSet()
            val modes = StubServer.state.list("catalogGroups").flatMap { it["options"]?.jsonArray.orEmpty() }.map { it.jsonObject }
                .filter { it.str("id") in chosen }.mapNotNull { it.str("pricingMode") }.toSet()
            fun perGram(p: JsonObject): Double =
                (p.str("totalLaborCost")?.toDoubleOrNull() ?: 0.0) / (p.str("weight")?.toDoubleOrNull()?.takeIf { it > 0 } ?: 1.0)
            val minFee = q["minFee"]?.toDoubleOrNull()
            val maxFee = q["maxFee"]?.toDoubleOrNull()
            val items = StubServer.state.list("products")
                .filter { p -> ids == null || p.str("cateId").orEmpty().split(",").any { it in ids } }
                .filter { p -> p.str("metalType") != null && (chosen.isEmpty() || p.str("pricingMode") in modes) }
                .filter { p -> (minFee == null || perGram(p) >= minFee) && (maxFee == null || perGram(p) <= maxFee) }
                .let { list ->
                    fun weight(p: JsonObject) = p.str("weight")?.toDoubleOrNull() ?: 0.0
                    when (q["sort"]) {
                        "weight_desc" -> list.sortedByDescending(::weight)
                        "weight_asc" -> list.sortedBy(::weight)
                        "sales" -> list.sortedByDescending { (it.str("sales")?.toLongOrNull() ?: 0) + (it.str("ficti")?.toLongOrNull() ?: 0) }
                        "labor_asc" -> list.sortedBy(::perGram)
                        "labor_desc" -> list.sortedByDescending(::perGram)
                        else -> list
                    }
                }
            val paged = page(items.map(::homeProduct), q["page"]?.toIntOrNull() ?: 1, q["limit"]?.toIntOrNull() ?: 20)
            call.ok(buildJsonObject {
                put("list", if (q["countOnly"] == "true") JsonArray(emptyList()) else paged.getValue("list"))
                put("total", items.size); put("totalPage", paged.getValue("totalPage"))
            })
        }
    }
}

private suspend fun ApplicationCall.receiveJson(): JsonObject =
    receiveText().takeIf { it.isNotBlank() }?.let { json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
