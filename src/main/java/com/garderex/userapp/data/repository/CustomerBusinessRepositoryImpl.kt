/*
 * Fetches one page of customer orders of a given type and turns the server's response into a
 * CustomerOrderPage. The order type chooses the endpoint, the request fields, the transport and
 * which field holds the order number. The response code is checked before the data is read, so
 * failures surface as business or session-expired exceptions inside safeApiCall. The owner
 * function is read before the request and again after the data arrives, so the two reads bracket
 * the network call.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.repository.CustomerBusinessRepository
import com.garderex.userapp.domain.repository.CustomerOrder
import com.garderex.userapp.domain.repository.CustomerOrderPage
import com.garderex.userapp.domain.repository.CustomerOrderType
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** 一次只读取一页订单。 */
internal class CustomerBusinessRepositoryImpl(
  private val client: HttpClient,
  /** 返回当前账号标识；数据到达后再次比较，变化则取消本次结果。 */
  private val owner: () -> String = { "" },
) : CustomerBusinessRepository {
  override suspend fun orders(type: CustomerOrderType, page: Int): ApiResult<CustomerOrderPage> = safeApiCall {
    // Pages start at 1; zero or a negative page fails here, before any request is sent.
    require(page > 0) { "订单页码无效" }
    val ownerAtStart = owner()
    val body = buildJsonObject {
      put("page", page)
      // Page size 20 is repeated in the hasNextPage check below, so both must change together.
      put("limit", 20)
      if (type == CustomerOrderType.MALL) put("mallType", 0)
      if (type == CustomerOrderType.GOLD_BAR) put("hideUnpaidAppCheckout", true)
      if (type == CustomerOrderType.SECKILL) put("status", -1)
    }
    val endpoint = when (type) {
      CustomerOrderType.MALL -> "order/list"
      CustomerOrderType.GOLD_BAR -> "gold-bar/order/list"
      CustomerOrderType.TRANSFER -> "user/recharge/alipay-transfer-gold/lock/list"
      // Both group types hit the same endpoint with the same fields; only the deadline filter on
      // records tells them apart.
      CustomerOrderType.GROUP_DEPOSIT, CustomerOrderType.GROUP_FINAL -> "group-buy/orders"
      CustomerOrderType.CUSTOM -> "custom/factory/order/my/list"
      CustomerOrderType.SECKILL -> "seckill/order/list"
      CustomerOrderType.RECHARGE -> "recharge/list"
      CustomerOrderType.WITHDRAW -> "extract/record2"
    }
    val response = if (type == CustomerOrderType.SECKILL) {
      // 秒杀订单列表以 JSON 请求体 POST。
      client.post(endpoint) {
        contentType(ContentType.Application.Json)
        setBody(body)
      }
    } else {
      // 其余列表以查询参数 GET。
      client.get(endpoint) {
        // Each value is sent as its primitive text, so page 2 becomes "2" and true becomes "true".
        body.forEach { (key, value) -> parameter(key, value.jsonPrimitive.content) }
      }
    }
    // The notifier may be absent from the request attributes, in which case an expired session
    // only throws.
    val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
    val text = response.bodyAsText()
    val envelope = appJson.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), text)
    val code = envelope.code
    if (code !in SUCCESS_CODES) {
      if (code !in SESSION_EXPIRED_CODES) {
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
      }
      // The notifier is told before the exception is thrown, so listeners react even if the caller
      // ignores the failure.
      notifier?.onSessionExpired()
      throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }
    val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
    // 请求期间账号变化则放弃本页结果。
    if (owner() != ownerAtStart) throw CancellationException("客服账号已变化")
    val list = data["list"]?.jsonArray ?: error("订单列表响应无效")
    // 只保留 id 为正整数的订单。
    val records = list.mapNotNull {
      val source = it.jsonObject
      // An id such as "0", "-5" or "abc" fails the check and the record is dropped.
      val id = source.value("id").takeIf { id -> id.toLongOrNull()?.let { num -> num > 0 } == true }
        ?: return@mapNotNull null
      val orderNo = source.value(
        when (type) {
          // These three types carry their order number under orderId; all others use orderNo.
          CustomerOrderType.MALL, CustomerOrderType.SECKILL, CustomerOrderType.RECHARGE -> "orderId"
          else -> "orderNo"
        },
      )
      // Final-payment group orders without a deadline are not listed.
      if (type == CustomerOrderType.GROUP_FINAL && source.value("finalPaymentDeadline").isBlank()) return@mapNotNull null
      source.toCustomerOrder(type, id, orderNo)
    }
    val total = data["total"]?.jsonPrimitive?.longOrNull
    val hasNextPage = if (total != null) {
      // With page 3 and total 60, 60 < 60 is false, so there is no next page; with total 61 there
      // is.
      page.toLong() * 20 < total
    } else {
      // 没有 total 时按本页是否满页判断。
      list.size >= 20
    }
    CustomerOrderPage(records, hasNextPage)
  }
}

/*
 * Turns one backend order JSON object into a CustomerOrder display model, reading different keys
 * for each order type. value reads a field as text, and firstText returns the first non-blank
 * value from a list of alternative key spellings. toCustomerOrder finds the first non-empty item
 * array and reads the nested product object from it. It then builds a header, a name, a details
 * line, an amount and an image. A missing or non-primitive field reads as an empty string, blank
 * parts are dropped before joining, and a blank name becomes the type label.
 */

fun JsonObject.value(name: String): String {
    // A JSON null, nested object, array or absent key all read as "".
    return (this[name] as? JsonPrimitive)?.contentOrNull.orEmpty()
}

/**
 * 把后端返回的订单字典归一成列表/详情通用的模型。后端各业务订单键名不统一
 * （有的顶层 storeName/cartNum 为空，要下钻到 cartInfo[].productInfo），所以按业务类型挑字段。
 */
private fun JsonObject.toCustomerOrder(
    type: CustomerOrderType,
    id: String,
    number: String,
): CustomerOrder {
    // 商品明细数组：取第一个非空的
    val items = listOf("orderInfoList", "cartInfo", "orderInfo", "productList")
        .firstNotNullOfOrNull { (this[it] as? JsonArray)?.takeIf(JsonArray::isNotEmpty) }
    // With no usable item array, an empty object stands in, so every lookup on item or product
    // returns "" and nothing throws.
    val item = items?.firstOrNull() as? JsonObject
        ?: JsonObject(emptyMap())
    // When there is no nested product object under either spelling, product is the item itself, so
    // MALL lookups fall back to the same object.
    val product = (item["productInfo"] as? JsonObject)
        ?: (item["product_info"] as? JsonObject)
        ?: item

    val name = when (type) {
        CustomerOrderType.MALL -> item.firstText("storeName", "store_name").ifBlank { product.firstText("storeName", "store_name") }
        // SECKILL reads top-level keys first and uses the first item only when both are blank;
        // MALL works the other way round.
        CustomerOrderType.SECKILL -> firstText("productName", "storeName").ifBlank { item.firstText("productName", "storeName") }
        CustomerOrderType.GOLD_BAR, CustomerOrderType.CUSTOM -> value("productName")
        CustomerOrderType.GROUP_DEPOSIT, CustomerOrderType.GROUP_FINAL ->
            firstText("productName", "activityName")
        // Any metalType outside the three listed codes, including a missing one, shows the plain
        // type label.
        CustomerOrderType.TRANSFER -> when (value("metalType")) {
            "1" -> "黄金补料"
            "2" -> "铂金补料"
            "3" -> "白银补料"
            else -> type.label
        }
        CustomerOrderType.WITHDRAW,
        CustomerOrderType.RECHARGE,
        -> type.label
    }.ifBlank { type.label }

    val quantity = when (type) {
        CustomerOrderType.MALL, CustomerOrderType.SECKILL ->
            item.firstText("cartNum", "cart_num", "payNum")
        else -> value("quantity")
    }
    val weight = when (type) {
        CustomerOrderType.GOLD_BAR, CustomerOrderType.TRANSFER -> value("weight")
        CustomerOrderType.CUSTOM -> firstText("weightValue", "weight")
        CustomerOrderType.GROUP_DEPOSIT, CustomerOrderType.GROUP_FINAL -> value("totalWeight")
        CustomerOrderType.SECKILL -> firstText("totalWeight", "weight")
        else -> ""
    }
    val price = when (type) {
        CustomerOrderType.MALL -> firstText("payPrice", "pay_price")
        CustomerOrderType.SECKILL -> firstText("payPrice", "payFee")
        CustomerOrderType.GOLD_BAR -> value("payAmount")
        CustomerOrderType.CUSTOM, CustomerOrderType.TRANSFER -> value("totalAmount")
        CustomerOrderType.GROUP_DEPOSIT -> value("depositDue")
        CustomerOrderType.GROUP_FINAL -> value("finalDue")
        CustomerOrderType.WITHDRAW -> value("extractPrice")
        CustomerOrderType.RECHARGE -> value("price")
    }
    val priceLabel = when (type) {
        CustomerOrderType.WITHDRAW -> "提现"
        CustomerOrderType.RECHARGE -> "充值"
        CustomerOrderType.GROUP_DEPOSIT -> "应付定金"
        CustomerOrderType.GROUP_FINAL -> "应付尾款"
        else -> "订单金额"
    }
    val image = when (type) {
        CustomerOrderType.MALL -> item.value("image").ifBlank { product.value("image") }
        CustomerOrderType.SECKILL -> value("image").ifBlank { item.value("image") }
        CustomerOrderType.GOLD_BAR, CustomerOrderType.CUSTOM -> value("productImage")
        CustomerOrderType.GROUP_DEPOSIT, CustomerOrderType.GROUP_FINAL -> value("mainImage")
        else -> ""
    }
    // Example: createTime set and every status key blank gives just the time, with no trailing
    // separator.
    val header = listOf(
        firstText("createTime", "payTime"),
        firstText("statusName", "statusDesc", "statusStr", "orderStatus", "orderStatusMsg"),
    ).filter(String::isNotBlank).joinToString(" · ")
    // Example: a GOLD_BAR order with weight "5", quantity "2" and no spec reads "5g · ×2".
    val details = listOf(
        firstText("specName", "process").ifBlank { item.value("sku") },
        weight.takeIf(String::isNotBlank)?.let { "${it}g" }.orEmpty(),
        quantity.takeIf(String::isNotBlank)?.let { "×$it" }.orEmpty(),
        // 明细多于一件时补充件数
        items?.size?.takeIf { it > 1 }?.let { "等${it}项商品" }.orEmpty(),
    ).filter(String::isNotBlank).joinToString(" · ")
    // Example: a RECHARGE order with price "100" becomes "充值 ¥100"; a blank price leaves the
    // amount empty.
    val amount = price.takeIf(String::isNotBlank)?.let { "$priceLabel ¥$it" }.orEmpty()
    return CustomerOrder(type, id, number, header, name, details, amount, image)
}

/**
 * Keys are tried in order and the first non-blank one wins, so earlier keys take priority even
 * when later keys also have values.
 */
private fun JsonObject.firstText(vararg keys: String): String {
    return keys.firstNotNullOfOrNull { key -> value(key).takeIf(String::isNotBlank) }.orEmpty()
}
