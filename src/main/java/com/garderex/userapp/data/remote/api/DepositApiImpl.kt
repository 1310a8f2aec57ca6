/*
 * Sends deposit requests through the injected Ktor client using relative paths, and turns each
 * JSON envelope reply into a typed result or an exception. Methods that return Unit post the
 * request and pass the response to checkEnvelope. Methods that return data read the body as text,
 * decode it with appJson into an ApiEnvelope of the expected type, and branch on its code. A
 * success code yields the data; a session-expired code fires the notifier attached to the request
 * and then throws SessionExpiredException; every other code throws ApiBusinessException. No state
 * is kept between calls beyond the client.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.ConfirmReportRequest
import com.garderex.userapp.data.remote.dto.CreateMailDepositRequest
import com.garderex.userapp.data.remote.dto.CreateNoLogisticsDepositRequest
import com.garderex.userapp.data.remote.dto.CreatePostalDepositRequest
import com.garderex.userapp.data.remote.dto.DepositCreateResultDto
import com.garderex.userapp.data.remote.dto.DepositPageDto
import com.garderex.userapp.data.remote.dto.LegacyCreateNoLogisticsDepositRequest
import com.garderex.userapp.data.remote.dto.PostalDepositNotarizeRequest
import com.garderex.userapp.data.remote.dto.PostalDepositNotarizeResultDto
import com.garderex.userapp.data.remote.dto.PostalDepositPageDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * 寄存相关接口实现：
 * - 快递寄存创建 / 分页（postal-deposit/create、postal-deposit/page）
 * - 寄存公证确认（postal-deposit/user/notarize）
 * - 无物流寄存创建（no-logistics-deposit/create）
 * - 邮费支付回调（postal-deposit/postage/callback）
 *
 * 带数据的接口统一解析 ApiEnvelope：成功码返回 data，会话过期码先通知再抛出 SessionExpiredException，
 * 其余业务码抛出 ApiBusinessException。
 */
class DepositApiImpl(
    private val client: HttpClient
) : DepositApi {

    /**
     * Posts the request as JSON and leaves envelope handling to checkEnvelope, so no data from the
     * reply reaches the caller.
     */
    override suspend fun createPostalDeposit(request: CreatePostalDepositRequest) {
        client.post("postal-deposit/create") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    override suspend fun getPostalDepositPage(page: Int, limit: Int, status: String): PostalDepositPageDto {
        val response = client.get("postal-deposit/page") {
            parameter("page", page)
            parameter("limit", limit)
            // A blank status is left out of the query, so status "" or " " sends only page and
            // limit, while "1" also adds status=1.
            if (status.isNotBlank()) parameter("status", status)
        }
        // The notifier is read from the request's attributes, so it exists only if one was
        // attached when the call was built; without it, session expiry still throws but no one is
        // notified.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The whole body is read as text and then decoded, so a body that is not a valid envelope
        // makes decodeFromString throw before any code is checked.
        val envelope = appJson.decodeFromString<ApiEnvelope<PostalDepositPageDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data still counts as a failure and throws
            // ApiBusinessException with the success code and a fixed empty-data message.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            // Any code outside both sets lands here, and the server message passes through
            // toSafeUserMessage before it goes into the exception.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier is called before the throw, so listeners learn of the expiry even if the
        // caller catches the exception.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /**
     * Posts to the same create path as createPostalDeposit, but decodes the reply and returns the
     * created deposit result.
     */
    override suspend fun createMailDeposit(request: CreateMailDepositRequest): DepositCreateResultDto {
        val response = client.post("postal-deposit/create") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<DepositCreateResultDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /**
     * Uses the same page path as getPostalDepositPage, but sends its paging values as current and
     * size and decodes the reply into DepositPageDto.
     */
    override suspend fun getDepositPage(page: Int, limit: Int): DepositPageDto {
        val response = client.get("postal-deposit/page") {
            parameter("current", page)
            parameter("size", limit)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<DepositPageDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /**
     * Posts to the same notarize path as notarizePostalDeposit, but only passes the response to
     * checkEnvelope and returns nothing.
     */
    override suspend fun confirmReport(request: ConfirmReportRequest) {
        client.post("postal-deposit/user/notarize") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    /**
     * Returns the decoded notarize result, following the same code branches as the other
     * data-returning calls.
     */
    override suspend fun notarizePostalDeposit(request: PostalDepositNotarizeRequest): PostalDepositNotarizeResultDto {
        val response = client.post("postal-deposit/user/notarize") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<PostalDepositNotarizeResultDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /**
     * Sends the legacy request shape to the no-logistics create path and returns the created
     * result, while createNoLogisticsDeposit on the same path returns nothing.
     */
    override suspend fun createLegacyNoLogisticsDeposit(request: LegacyCreateNoLogisticsDepositRequest): DepositCreateResultDto {
        val response = client.post("no-logistics-deposit/create") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<DepositCreateResultDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    override suspend fun createNoLogisticsDeposit(request: CreateNoLogisticsDepositRequest) {
        client.post("no-logistics-deposit/create") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    /**
     * Sends orderNo and payType as GET query parameters. A success reply with data false returns
     * false instead of throwing; only null data throws.
     */
    override suspend fun postalDepositPostageCallback(orderNo: String, payType: String): Boolean {
        val response = client.get("postal-deposit/postage/callback") {
            parameter("orderNo", orderNo)
            parameter("payType", payType)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<Boolean>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }
}
