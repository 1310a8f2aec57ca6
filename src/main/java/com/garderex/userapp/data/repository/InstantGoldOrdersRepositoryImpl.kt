/*
 * Loads pages of instant gold purchase orders and asks the server for one order's payment status,
 * both for the signed-in account. Each call reads the account id from `owner` first and returns a
 * 401 error without any request when it is blank. Otherwise the request runs inside `safeApiCall`.
 * The envelope's code is checked: success codes continue, session-expired codes notify the
 * listener attached to the request and throw, and any other code throws a business error. Before
 * returning data, `owner` is read again, so a result fetched for one account is never handed to
 * another.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.metalTypeLabel
import com.garderex.userapp.domain.repository.InstantGoldOrder
import com.garderex.userapp.domain.repository.InstantGoldOrdersPage
import com.garderex.userapp.domain.repository.InstantGoldOrdersRepository
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * `owner` is called on every request and again after the response, so it must return the current
 * account id each time rather than a fixed value.
 */
class InstantGoldOrdersRepositoryImpl(
    private val client: HttpClient,
    private val owner: () -> String,
) : InstantGoldOrdersRepository {
    override suspend fun orders(page: Int): ApiResult<InstantGoldOrdersPage> {
        // A blank id means no one is signed in, and the 401 error is returned before `safeApiCall`
        // or the HTTP client is touched.
        val ownerId = owner().takeUnless(String::isBlank)
            ?: return ApiResult.Error(401, "请先登录")
        return safeApiCall {
            // Pages start at 1. A zero or negative page throws here, inside `safeApiCall`, before
            // any request is sent.
            require(page > 0)
            val response = client.get("user/recharge/buy-gold-instant/list") {
                parameter("page", page)
                // Page size 20 is repeated in the has-more calculation below, so both places must
                // change together.
                parameter("limit", 20)
                parameter("status", "")
            }
            // The notifier is read from the request's attributes. If none is attached, a
            // session-expired code still throws but notifies no one.
            val notifier = response.call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
            val text = response.bodyAsText()
            val envelope = appJson.decodeFromString<ApiEnvelope<JsonObject>>(text)
            val code = envelope.code
            if (code !in SUCCESS_CODES) {
                if (code !in SESSION_EXPIRED_CODES) {
                    throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
                }
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            // Drop the result if the signed-in account changed while the request was running.
            if (owner() != ownerId) {
                throw CancellationException("买料订单账号已变化")
            }
            // A missing `list` fails the whole page rather than producing an empty one.
            val list = data["list"]?.jsonArray ?: throw IllegalStateException("买料订单响应无效")
            InstantGoldOrdersPage(
                list.map { item ->
                    val value = item.jsonObject
                    // A single item without a positive numeric id fails the entire page instead of
                    // being skipped.
                    val id = value.value("id").toLongOrNull()?.takeIf { it > 0 }
                        ?: throw IllegalStateException("买料订单标识无效")
                    InstantGoldOrder(
                        id = id,
                        orderNo = value.value("orderNo"),
                        status = value["status"]?.jsonPrimitive?.intOrNull,
                        statusName = value.value("statusName").ifBlank { "未知状态" },
                        metalTypeName = value.value("metalTypeName")
                            .ifBlank { metalTypeLabel(value["metalType"]?.jsonPrimitive?.intOrNull ?: 0) },
                        weight = value.value("weight"),
                        realTimePrice = value.value("realTimePrice"),
                        payAmount = value.value("payAmount"),
                        payType = value.value("payType"),
                        payTypeName = value.value("payTypeName").ifBlank { "未知支付方式" },
                        createTime = value.value("createTime"),
                    )
                },
                data["total"]?.jsonPrimitive?.longOrNull?.let { page.toLong() * 20 < it } ?: (list.size >= 20),
            )
        }
    }

    override suspend fun queryStatus(order: InstantGoldOrder): ApiResult<Boolean> {
        val ownerId = owner().takeUnless(String::isBlank)
            ?: return ApiResult.Error(401, "请先登录")
        return safeApiCall {
            // Only orders with status 0 and a non-blank order number and pay type are queried.
            // Anything else throws before a request is made.
            require(order.status == 0 && order.orderNo.isNotBlank() && order.payType.isNotBlank()) {
                "订单信息不全或无需查单"
            }
            val response = client.get("pay/queryPayResult") {
                parameter("orderNo", order.orderNo)
                parameter("payType", order.payType)
            }
            val notifier = response.call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
            val text = response.bodyAsText()
            val envelope = appJson.decodeFromString<ApiEnvelope<Boolean>>(text)
            val code = envelope.code
            if (code !in SUCCESS_CODES) {
                if (code !in SESSION_EXPIRED_CODES) {
                    throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
                }
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            // Drop the result if the signed-in account changed while the request was running.
            if (owner() != ownerId) {
                throw CancellationException("买料订单账号已变化")
            }
            // This returns the server's boolean for the order's payment result.
            data
        }
    }
}
