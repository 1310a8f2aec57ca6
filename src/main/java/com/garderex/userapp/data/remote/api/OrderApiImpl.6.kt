/*
 * Implements the order API over a shared Ktor HttpClient: each call sends a request, reads the
 * reply body as an envelope and branches on its code. Success codes yield the payload.
 * Session-expired codes first call any SessionExpiredNotifier attached to the request attributes,
 * then throw SessionExpiredException. Every other code becomes ApiBusinessException with a
 * sanitized message. confirmReceipt hands all envelope handling to checkEnvelope instead.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.ExpressListDto
import com.garderex.userapp.data.remote.dto.LogisticsDto

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType

import kotlinx.serialization.builtins.serializer

/**
 * Shared user-facing message for both session-expired branches, so the text never depends on what
 * the server sends.
 */
private const val EXPIRED_MSG = "登录状态已失效，请重新登录"

class OrderApiImpl(private val client: HttpClient) : OrderApi {

    /**
     * 按快递公司编码和物流单号查询物流轨迹。
     *
     * 返回的数据被解析成 [LogisticsDto] 后再做校验：[LogisticsDto.status] 必须为 200，
     * 且服务端返回的单号（若不为空）必须和传入的单号一致，否则按 502 抛出。
     */
    override suspend fun queryTrack(companyCode: String, trackingNo: String): LogisticsDto {
        val response = client.post("express/query-track") {
            contentType(ContentType.Application.Json)
            setBody(mapOf("com" to companyCode, "num" to trackingNo))
        }
        // Null when no notifier was attached to the request; an expired session then only throws.
        val notifier: SessionExpiredNotifier? =
            response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        // The envelope's data is typed as String here, so the logistics payload arrives as a JSON
        // string and is parsed a second time below.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(String.serializer()), body)
        return when (envelope.code) {
            in SUCCESS_CODES -> {
                // A success code with null data is still an error, reported under the envelope's
                // own code.
                val dataStr = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                val dto = appJson.decodeFromString(LogisticsDto.serializer(), dataStr)
                // Status is compared as the string "200"; a payload with status "500" is turned
                // into a 502 business error.
                if (dto.status != "200") {
                    throw ApiBusinessException(
                        502,
                        "物流信息查询失败，请稍后重试",
                    )
                }
                // A null or blank nu skips the check; nu "A1" with trackingNo "A2" throws.
                if (!dto.nu.isNullOrBlank() && dto.nu != trackingNo) {
                    throw ApiBusinessException(
                        502,
                        "物流单号不匹配，请稍后重试",
                    )
                }
                dto
            }
            in SESSION_EXPIRED_CODES -> {
                // The notifier runs before the throw, so it learns of the expiry even if the
                // caller catches the exception.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, EXPIRED_MSG)
            }
            else -> throw ApiBusinessException(
                envelope.code,
                envelope.message.toSafeUserMessage(),
            )
        }
    }

    /**
     * 加载快递公司列表，keywords 作为查询参数发送。
     */
    override suspend fun getExpressList(keywords: String): ExpressListDto {
        val response = client.get("express/list") { parameter("keywords", keywords) }
        val notifier: SessionExpiredNotifier? =
            response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        // Unlike queryTrack, data decodes straight into ExpressListDto in one pass.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(ExpressListDto.serializer()), body)
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data
                ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, EXPIRED_MSG)
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * 确认收货：以表单提交订单 id，并校验响应信封。
     */
    override suspend fun confirmReceipt(id: Long) {
        // The result of checkEnvelope is discarded, so success returns Unit and only its thrown
        // errors reach the caller.
        client.submitForm(
            url = "order/take",
            formParameters = Parameters.build { append("id", id.toString()) },
        ).checkEnvelope()
    }
}
