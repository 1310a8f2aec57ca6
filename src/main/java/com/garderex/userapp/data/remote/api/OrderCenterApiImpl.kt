/*
 * Fetches three kinds of paged order lists for the current user, each through the shared
 * HttpClient. Every method sends its request, reads the body as text and decodes it with appJson
 * into an ApiEnvelope of the matching DTO. The envelope code then picks the outcome. A success
 * code returns the data. A session-expired code calls the request's notifier and throws
 * SessionExpiredException. Any other code throws ApiBusinessException carrying the server message
 * after toSafeUserMessage.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.FactoryOrderListDto
import com.garderex.userapp.data.remote.dto.GroupBuyRecordsRequest
import com.garderex.userapp.data.remote.dto.GroupBuyingOrderListDto
import com.garderex.userapp.data.remote.dto.LockPriceOrderListPageDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.decodeFromString

/**
 * Holds no state beyond the injected client, so calls are independent and may run in any order.
 */
class OrderCenterApiImpl(private val client: HttpClient) : OrderCenterApi {

    override suspend fun getFactoryOrders(page: Int, limit: Int, status: Int): FactoryOrderListDto {
        val response = client.get("custom/factory/order/my/list") {
            parameter("page", page)
            parameter("limit", limit)
            // -1 means no status filter
            if (status != -1) parameter("status", status)
        }
        // getOrNull yields null when the request carries no notifier attribute, and the
        // expired-session path then only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The body is decoded whatever the HTTP status, so the envelope code, not the status line,
        // decides the result; a body that is not a valid envelope makes decodeFromString throw out
        // of this method.
        val raw = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<FactoryOrderListDto>>(raw)
        if (envelope.code in SUCCESS_CODES) {
            // A success code with null data still fails, as ApiBusinessException keeping that same
            // code.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (envelope.code in SESSION_EXPIRED_CODES) {
            // The notifier runs before the throw, so it is told of the expired session even if the
            // caller catches the exception.
            notifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        }
        // Every code outside both sets lands here.
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }

    override suspend fun getGroupBuyingOrders(
        page: Int,
        limit: Int,
        status: Int?
    ): GroupBuyingOrderListDto {
        // This endpoint takes its filters as a JSON body rather than query parameters; status,
        // including null, is passed to GroupBuyRecordsRequest unchanged.
        val response = client.post("combination/pink/records") {
            contentType(ContentType.Application.Json)
            setBody(
                GroupBuyRecordsRequest(
                    status = status,
                    page = page,
                    limit = limit,
                    combinationName = ""
                )
            )
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = response.bodyAsText()
        // Decoding and code handling mirror getFactoryOrders, typed for GroupBuyingOrderListDto.
        val envelope = appJson.decodeFromString<ApiEnvelope<GroupBuyingOrderListDto>>(raw)
        if (envelope.code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (envelope.code in SESSION_EXPIRED_CODES) {
            notifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        }
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }

    override suspend fun getLockPriceOrders(
        page: Int,
        limit: Int,
        status: Int?
    ): LockPriceOrderListPageDto {
        val response = client.get("user/recharge/alipay-transfer-gold/lock/list") {
            parameter("page", page)
            parameter("limit", limit)
            // Here null, not -1, means no filter, so the status parameter is left out; for example
            // status 2 sends page, limit and status=2.
            if (status != null) parameter("status", status)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<LockPriceOrderListPageDto>>(raw)
        if (envelope.code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        // An expired session here is signalled exactly as in the other two methods.
        if (envelope.code in SESSION_EXPIRED_CODES) {
            notifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        }
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }
}
