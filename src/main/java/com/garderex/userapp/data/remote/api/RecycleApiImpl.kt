/*
 * Calls the recycle-order endpoints through the injected Ktor client and turns each JSON envelope
 * reply into a result or an exception. The create and list calls read the body as text, decode it
 * with appJson into an ApiEnvelope around their DTO, and then branch on the envelope code. The
 * remaining calls return nothing and pass the response to checkEnvelope.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.CreateRecycleRequest
import com.garderex.userapp.data.remote.dto.RecycleClosePositionRequest
import com.garderex.userapp.data.remote.dto.RecycleCreateResultDto
import com.garderex.userapp.data.remote.dto.RecycleExpressRequest
import com.garderex.userapp.data.remote.dto.RecycleOrderListDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class RecycleApiImpl(
    private val client: HttpClient,
) : RecycleApi {

    override suspend fun createRecycleOrder(request: CreateRecycleRequest): RecycleCreateResultDto {
        val response = client.post("recycle/create2") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The notifier comes from the request's attributes and may be absent. In that case the
        // session-expired branch skips the callback but still throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(RecycleCreateResultDto.serializer()),
            body,
        )
        // Success codes are tested first, so a code in both SUCCESS_CODES and
        // SESSION_EXPIRED_CODES counts as success.
        return when {
            // A success code with null data still throws, so callers never receive a null DTO.
            envelope.code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun getRecycleList(page: Int, limit: Int): RecycleOrderListDto {
        val response = client.get("recycle/list") {
            // page and limit are sent unchanged as query parameters, with no range check here.
            parameter("page", page)
            parameter("limit", limit)
        }
        // Same decode-and-branch sequence as createRecycleOrder, typed to RecycleOrderListDto.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(RecycleOrderListDto.serializer()),
            body,
        )
        return when {
            envelope.code in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Although this is a POST, orderNo travels as a query parameter and no body is set.
     */
    override suspend fun cancelRecycle(orderNo: String) {
        client.post("recycle/logic-delete") {
            parameter("orderNo", orderNo)
        }.checkEnvelope()
    }

    /**
     * The request is serialized as the JSON body. checkEnvelope then handles success, expiry and
     * error codes.
     */
    override suspend fun updateExpress(request: RecycleExpressRequest) {
        client.post("recycle/update-express") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    override suspend fun confirmDetectionReport(orderNo: String) {
        // orderNo is placed directly into the URL path rather than sent as a parameter.
        client.get("recycle/detectionReport-notarize/$orderNo")
            .checkEnvelope()
    }

    /**
     * Same JSON-body POST pattern as updateExpress, with the envelope checked by checkEnvelope.
     */
    override suspend fun closePosition(request: RecycleClosePositionRequest) {
        client.post("recycle/close-position") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }
}
