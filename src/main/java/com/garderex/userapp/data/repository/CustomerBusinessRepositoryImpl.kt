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

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.content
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
