/*
 * Fetches shipment tracking for an order with a single GET carrying business, orderKey and waybill
 * as query parameters, run inside safeApiCall. The raw body is decoded into an envelope around the
 * logistics DTO, and its code alone decides the outcome. A success code yields the mapped
 * logistics info. Expiry codes notify any notifier attached to the request and then throw. Every
 * other code throws a business error.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.LogisticsDto
import com.garderex.userapp.domain.model.LogisticsInfo

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

/**
 * 物流追踪仓库：直接请求 `express/order-track`，自行解析 [ApiEnvelope]，
 * 把成功、登录失效和业务错误分别映射为结果或 [ApiBusinessException] / [SessionExpiredException]。
 */
class ShipmentTrackingRepository(
    private val client: HttpClient,
) {

    /**
     * 调物流跟踪接口拿到订单物流。
     *
     * @param business   业务类型
     * @param orderKey   订单标识
     * @param waybill    运单号
     * @return [ApiResult.Success] 含 [LogisticsInfo]；[ApiResult.Failure] 含业务错误信息
     */
    suspend fun track(
        business: String,
        orderKey: String,
        waybill: String,
    ): ApiResult<LogisticsInfo> = safeApiCall {
        val response: HttpResponse = client.get("express/order-track") {
            parameter("business", business)
            parameter("orderKey", orderKey)
            parameter("waybill", waybill)
        }
        // getOrNull leaves this null when no notifier was attached, in which case session expiry
        // only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // Decoding reads the whole body as text, so a malformed body fails here before any code is
        // checked.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(LogisticsDto.serializer()),
            response.bodyAsText(),
        )
        // For codes outside both sets, the server message goes through toSafeUserMessage before it
        // is used as the error text.
        when (envelope.code) {
            in SUCCESS_CODES -> {
                // A success code without data is still reported as a business error, under that
                // same code.
                val data = envelope.data ?: throw ApiBusinessException(
                    envelope.code,
                    "响应数据为空",
                )
                // The requested waybill is handed to the mapping alongside the DTO.
                data.toDomain(requestedTrackingNo = waybill)
            }
            in SESSION_EXPIRED_CODES -> {
                // Notification happens before the throw, so listeners learn of expiry even though
                // this call ends in an exception.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(
                envelope.code,
                envelope.message.toSafeUserMessage(),
            )
        }
    }
}
