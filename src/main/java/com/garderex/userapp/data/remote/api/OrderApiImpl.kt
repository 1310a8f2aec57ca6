/*
 * Fetches paged order lists and submits pre-orders over the shared HttpClient, turning each
 * enveloped reply into its payload or a typed exception. Both methods follow the same order: send
 * the request, take the session-expired notifier from the request attributes, read the body as
 * text, decode it with appJson, then branch on the envelope code.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.AppJson
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifier
import com.garderex.userapp.core.network.SessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.bodyAs
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.data
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.CreateItemAfterSaleRequest
import com.garderex.userapp.data.remote.dto.ExpressListDto
import com.garderex.userapp.data.remote.dto.ItemAfterSalePageDto
import com.garderex.userapp.data.remote.dto.ItemAfterSalePreviewDto
import com.garderex.userapp.data.remote.dto.ItemAfterSaleRecordDto
import com.garderex.userapp.data.remote.dto.LoadPreOrderDto
import com.garderex.userapp.data.remote.dto.LogisticsDto
import com.garderex.userapp.data.remote.dto.MallOrderCreateRequest
import com.garderex.userapp.data.remote.dto.MallPaymentRequest
import com.garderex.userapp.data.remote.dto.MallPaymentResultDto
import com.garderex.userapp.data.remote.dto.MultiTypeOrderCountDto
import com.garderex.userapp.data.remote.dto.OrderComputeRequest
import com.garderex.userapp.data.remote.dto.OrderComputeResultDto
import com.garderex.userapp.data.remote.dto.OrderCreateRequest
import com.garderex.userapp.data.remote.dto.OrderDto
import com.garderex.userapp.data.remote.dto.OrderListDataDto
import com.garderex.userapp.data.remote.dto.OrderPayResultDto
import com.garderex.userapp.data.remote.dto.PreOrderRequest
import com.garderex.userapp.data.remote.dto.PreOrderResultDto
import com.garderex.userapp.data.remote.dto.RefundDetailDto
import com.garderex.userapp.data.remote.dto.RefundReasonDto
import com.garderex.userapp.data.remote.dto.RefundRequest
import com.garderex.userapp.data.remote.dto.SubmitProductReviewRequest
import com.garderex.userapp.domain.model.validatedLiveSourceOrNull
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.parameters
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString

/**
 * Order list and pre-order calls. Each sends a request, reads the body and
 * unwraps the API envelope, handling session expiry.
 */
class OrderApiImpl(
    private val client: HttpClient,
    private val appApiVersion: String,
) : OrderApi {

    override suspend fun getOrderList(type: Int?, page: Int, limit: Int, mallType: Int): OrderListDataDto {
        val response = client.get("order/list") {
            // When type is null the parameter is left out entirely, so no type filter is sent,
            // while mallType, page and limit are always sent.
            if (type != null) parameter("type", type)
            parameter("mallType", mallType)
            parameter("page", page)
            parameter("limit", limit)
        }
        // getOrNull yields null when no notifier was attached to the request, so an expired
        // session then only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        // A malformed body makes decodeFromString throw a serialization exception, which
        // propagates unwrapped rather than as ApiBusinessException.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(OrderListDataDto.serializer()), body)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data still fails, so callers never receive null.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        // Success is checked first, so a code listed in both sets is treated as success.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Session expired: notify the registered listener (if any), then fail the call.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    override suspend fun createPreOrder(request: PreOrderRequest): PreOrderResultDto {
        // Returns null when the live identifiers do not validate for this mallType.
        val liveSource = validatedLiveSourceOrNull(
            request.liveRoomId,
            request.liveSessionId,
            request.mallType,
        )
        val response = client.post("order/pre/order") {
            // The API version travels as a query parameter, not in the JSON body.
            parameter("version", appApiVersion)
            contentType(ContentType.Application.Json)
            // The copy replaces the caller's liveRoomId and liveSessionId with the validated pair,
            // or with nulls when validation failed.
            setBody(
                request.copy(
                    liveRoomId = liveSource?.roomId,
                    liveSessionId = liveSource?.sessionId,
                ),
            )
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(PreOrderResultDto.serializer()), body)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // Same envelope handling as the order list: null data on success is a business error.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Session expired: notify the registered listener (if any), then fail the call.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    /*
     * Loads a pre-order by number and requests a computed order price from the backend through the
     * injected Ktor client, decoding each reply as an ApiEnvelope around the expected DTO. Both
     * methods follow the same path: send the request, take the session-expired notifier from the
     * request attributes, read the body as text, decode it with appJson, then branch on the envelope
     * code. Success returns the data, session-expired codes notify and throw SessionExpiredException,
     * and other codes throw ApiBusinessException.
     */
    override suspend fun loadPreOrder(preOrderNo: String): LoadPreOrderDto {
        // The relative path resolves against whatever base URL the injected client is configured
        // with.
        val response = client.get("order/load/pre/$preOrderNo")
        // The notifier is read from the request attributes before the body is consumed.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = response.bodyAsText()
        // Decoding errors from text that is not a valid envelope propagate out of this method
        // uncaught.
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(LoadPreOrderDto.serializer()), text)
        when (envelope.code) {
            in SUCCESS_CODES -> {
                // A success code with null data is still treated as a failure and thrown with that
                // same code.
                return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            }
            in SESSION_EXPIRED_CODES -> {
                // The notifier is optional; when no attribute was set, only the thrown exception
                // reports the expired session.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun computeOrderPrice(request: OrderComputeRequest): OrderComputeResultDto {
        val response = client.post("order/computed/price") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The notifier is read from the request attributes before the body is consumed.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = response.bodyAsText()
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(OrderComputeResultDto.serializer()), text)
        // This branching mirrors loadPreOrder, so any change to code handling must be made in both
        // methods.
        when (envelope.code) {
            in SUCCESS_CODES -> {
                return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /*
     * Sends mall order creation and payment requests as JSON POSTs through the given Ktor client and
     * turns the wrapped replies into result DTOs or typed exceptions. Both methods take the same path:
     * post the body, read any session-expired notifier stored on the request, decode the text as an
     * ApiEnvelope, then branch on its code. Success codes return the data. Session-expired codes
     * notify and throw SessionExpiredException. Any other code throws ApiBusinessException with a
     * message passed through toSafeUserMessage.
     */
    override suspend fun createMallOrder(request: MallOrderCreateRequest): OrderPayResultDto {
        // The room id, session id and mall type are checked together. When the result is null,
        // both live fields are sent as null, so a partly valid live source never reaches the
        // server.
        val validatedLiveSource = validatedLiveSourceOrNull(
            request.liveRoomId,
            request.liveSessionId,
            request.mallType,
        )
        val response = client.post("order/create") {
            contentType(ContentType.Application.Json)
            // Only a validated live source is sent along with the order.
            setBody(
                request.copy(
                    liveRoomId = validatedLiveSource?.roomId,
                    liveSessionId = validatedLiveSource?.sessionId,
                )
            )
        }
        // The attribute may be absent; the expired branch then only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        // The HTTP status is never checked, so the envelope code alone decides the outcome.
        // Malformed JSON makes the decoder throw out of this method.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(OrderPayResultDto.serializer()),
            body,
        )
        return when {
            envelope.code in SUCCESS_CODES -> {
                // A success code without data is still reported as a business error carrying that
                // code.
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            }

            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }

            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Unlike order creation, the payment request is sent unchanged, with no field filtering.
     */
    override suspend fun mallPayment(request: MallPaymentRequest): MallPaymentResultDto {
        val response = client.post("pay/payment") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(MallPaymentResultDto.serializer()),
            body,
        )
        return when {
            envelope.code in SUCCESS_CODES -> {
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            }

            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }

            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /*
     * Implements OrderApi over a Ktor HttpClient, both to fetch one order's detail and to create an
     * order. Each method reads the response text and decodes it with appJson into an ApiEnvelope. It
     * then branches on the envelope code. Success codes return the data, and session-expired codes
     * call the request's notifier and throw SessionExpiredException. Any other code throws
     * ApiBusinessException with the message passed through toSafeUserMessage.
     */
    override suspend fun getOrderDetail(orderNo: String): OrderDto {
        val response = client.get("order/detail/$orderNo")
        // Read the notifier before consuming the body; it is only used when the session has expired.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = response.bodyAsText()
        // Malformed or mismatched JSON makes decodeFromString throw a serialization exception, so
        // it never reaches the code checks below.
        val envelope = appJson.decodeFromString<ApiEnvelope<OrderDto>>(raw)
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data is still reported as a business error rather than
            // returned.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        // Codes outside both sets are plain business failures, so the session is not touched.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier is null when the request carried no such attribute, and then the exception
        // is thrown without any notification.
        notifier?.onSessionExpired()
        throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
    }

    override suspend fun createOrder(payload: OrderCreateRequest): OrderPayResultDto {
        val response = client.post("order/create") {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        // Read the notifier before consuming the body; it is only used when the session has expired.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = response.bodyAsText()
        val envelope = appJson.decodeFromString<ApiEnvelope<OrderPayResultDto>>(raw)
        val code = envelope.code
        // Same order of checks as getOrderDetail, now for a pay-result payload.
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
     * The same payChannel value fills both payType and payChannel in the request.
     */
    override suspend fun payOrder(orderNo: String, payChannel: String): OrderPayResultDto {
        val response: HttpResponse =client.post("pay/payment") {
            contentType(ContentType.Application.Json)
            setBody(
                MallPaymentRequest(
                    orderNo = orderNo,
                    payType = payChannel,
                    payChannel = payChannel,
                ),
            )
        }
        // Notifier is read from the request before the body is consumed.
        val notifier = response.call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
        // The envelope is decoded from the raw text with AppJson, so the code branching below
        // replaces checkEnvelope for this call.
        val envelope = AppJson.decodeFromString<ApiEnvelope<OrderPayResultDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A success code with null data still fails, for example a success reply with no data
            // field throws ApiBusinessException carrying a fixed message.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        // Success is tested first, so a code in both sets counts as success; every other
        // non-session code becomes a business error with a sanitised server message.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Requests carrying no notifier attribute skip the callback but still throw.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
        )
    }

    override suspend fun queryPayResult(orderNo: String, payType: String): Boolean {
        val response: HttpResponse =client.get("pay/queryPayResult") {
            parameter("orderNo", orderNo)
            parameter("payType", payType)
        }
        // Notifier is read from the request before the body is consumed.
        val notifier = response.call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
        val envelope = AppJson.decodeFromString<ApiEnvelope<Boolean>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            // A null Boolean is an error here, while false is a valid result meaning the payment
            // is not confirmed.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
        )
    }

    /**
     * The id is sent as its decimal string, and the reply data is discarded once the envelope
     * check passes.
     */
    override suspend fun cancelOrder(id: Long) {
        val response: HttpResponse =client.submitForm(
            url = "order/cancel",
            formParameters = parameters { append("id", id.toString()) },
        )
        response.checkEnvelope()
    }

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

    /*
     * Two order endpoints over a shared Ktor client. Fetching refund reasons decodes the response
     * envelope by hand and maps its code to data, a business error or a session-expired signal.
     * Submitting a refund posts a JSON body and leaves code checking to checkEnvelope. The reasons
     * call turns every failure into an empty list, while the refund call lets failures reach the
     * caller.
     */
    /**
     * Part of the order API implementation: the calls that read the refund reasons
     * and submit a refund request, each going through the shared HTTP client and
     * the common envelope handling.
     */
    override suspend fun getRefundReasons(): List<RefundReasonDto> =
        runCatching {
            val response = client.get("order/refund/reason")
            // Null when no notifier was attached to the request, in which case an expired session
            // only throws.
            val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
            val text = response.bodyAsText()
            val envelope = appJson.decodeFromString<ApiEnvelope<List<RefundReasonDto>>>(text)
            val code = envelope.code
            // Success codes are tested first, so a code in both sets counts as success; a code in
            // neither set raises a business error with a sanitized message.
            when {
                code in SUCCESS_CODES ->
                    envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                code !in SESSION_EXPIRED_CODES ->
                    throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
                else -> {
                    // The exception below is caught by runCatching, so this callback is the only
                    // effect of an expired session that escapes the method.
                    notifier?.onSessionExpired()
                    throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
                }
            }
        }.getOrElse {
            // Any failure, including an expired session, yields an empty list.
            emptyList()
        }

    override suspend fun applyRefund(
        orderId: String,
        reason: String,
        images: List<String>,
        id: Long?,
        expressNo: String,
        explain: String,
    ) {
        val response =
            client.post("order/refund") {
                contentType(ContentType.Application.Json)
                setBody(
                    RefundRequest(
                        id = id,
                        uni = orderId,
                        text = reason,
                        reasonImage = images.joinToString(","),
                        explain = explain,
                        refundExpressNum = expressNo,
                        images = images,
                    ),
                )
            }
        // Nothing here catches what checkEnvelope throws, so errors propagate.
        response.checkEnvelope()
    }

    /*
     * Fetches order and refund data over Ktor and turns the server's JSON envelope into a DTO or a
     * typed exception. Each call makes a GET, reads the session-expired notifier from the request
     * attributes, and decodes the body with appJson as an ApiEnvelope of the expected DTO. It then
     * checks the code: a success code returns the data, a session-expired code notifies and throws
     * SessionExpiredException, and any other code throws ApiBusinessException.
     */
    /**
     * Returns the decoded refund detail; a success code with null data still throws
     * ApiBusinessException, so callers never receive null.
     */
    override suspend fun getRefundDetail(orderId: String): RefundDetailDto {
        val httpResponse = client.get("order/apply/refund/$orderId")
        // getOrNull yields null when no notifier was attached to the request; in that case expiry
        // only throws, with no notification.
        val notifier = httpResponse.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = httpResponse.bodyAsText()
        // Decoding errors are not caught here and propagate from decodeFromString instead of
        // becoming ApiBusinessException.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(RefundDetailDto.serializer()),
            raw
        )
        // Success is checked first, so a code found in both SUCCESS_CODES and
        // SESSION_EXPIRED_CODES is treated as success.
        if (envelope.code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (envelope.code in SESSION_EXPIRED_CODES) {
            // Notifies before throwing, so session handling runs even if a caller catches and
            // ignores the exception.
            notifier?.onSessionExpired()
            throw SessionExpiredException(
                envelope.code,
                "登录状态已失效，请重新登录"
            )
        }
        // The server's message passes through toSafeUserMessage before it is placed in the
        // exception.
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }

    /**
     * Uses the same path, envelope type and code handling as getRefundDetail.
     */
    override suspend fun getRefundApplyInfo(orderId: String): RefundDetailDto {
        val httpResponse = client.get("order/apply/refund/$orderId")
        val notifier = httpResponse.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = httpResponse.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(RefundDetailDto.serializer()),
            raw
        )
        if (envelope.code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (envelope.code in SESSION_EXPIRED_CODES) {
            notifier?.onSessionExpired()
            throw SessionExpiredException(
                envelope.code,
                "登录状态已失效，请重新登录"
            )
        }
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }

    override suspend fun getMultiTypeOrderCount(): MultiTypeOrderCountDto {
        // This builds a query such as
        // order/multi-type/count?hideUnpaidAppCheckout=true&orderStatus=pendingPay.
        val httpResponse = client.get("order/multi-type/count") {
                parameter("hideUnpaidAppCheckout", true)
                parameter("orderStatus", "pendingPay")
            }
        val notifier = httpResponse.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = httpResponse.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(MultiTypeOrderCountDto.serializer()),
            raw
        )
        if (envelope.code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (envelope.code in SESSION_EXPIRED_CODES) {
            notifier?.onSessionExpired()
            throw SessionExpiredException(
                envelope.code,
                "登录状态已失效，请重新登录"
            )
        }
        // Any code outside both sets ends here.
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }

    /*
     * Wraps order endpoints on the shared HttpClient: two GET calls that decode an ApiEnvelope around
     * a DTO, and one POST that submits a product review. Each GET reads the session-expired notifier
     * from the request attributes, decodes the body text with appJson, then sorts the envelope code
     * three ways: success, session expired, or other business error. The POST hands envelope checking
     * to checkEnvelope.
     */
    override suspend fun getItemAfterSales(page: Int, limit: Int): ItemAfterSalePageDto {
        val response = client.get("order/item-aftersale/list") {
            parameter("page", page)
            parameter("limit", limit)
        }
        // getOrNull yields null when no notifier was attached to the request, so the later
        // notifier?. call is skipped rather than failing.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The whole body is read as text and decoded with the envelope serializer parameterised by
        // the page DTO, so data and code come from one parse.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(ItemAfterSalePageDto.serializer()),
            response.bodyAsText()
        )
        val code = envelope.code
        // A success code with null data is still an error: it throws ApiBusinessException with the
        // same code instead of returning an empty page.
        if (code in SUCCESS_CODES) {
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        // Codes in neither set become ApiBusinessException, with the server message passed through
        // toSafeUserMessage before it reaches the user.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the session handler react before reporting the expired login.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        )
    }

    override suspend fun getItemAfterSalePreview(orderId: Long): ItemAfterSalePreviewDto {
        // orderId is placed in the path rather than sent as a query parameter; the response is
        // handled exactly as in getItemAfterSales.
        val response = client.get("order/item-aftersale/preview/$orderId")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(ItemAfterSalePreviewDto.serializer()),
            response.bodyAsText()
        )
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // Let the session handler react before reporting the expired login.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        )
    }

    override suspend fun submitProductReview(request: SubmitProductReviewRequest) {
        // Either flag selects the v2 endpoint: anonymous=false with logisticsScore=null posts to
        // "order/comment", while anonymous=true or any logisticsScore posts to "order/comment/v2".
        val path = if (request.anonymous || request.logisticsScore != null) {
            "order/comment/v2"
        } else {
            "order/comment"
        }
        // The request is serialized as JSON; checkEnvelope validates the reply and no data is
        // returned.
        client.post(path) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    /*
     * Calls the order after-sale endpoints through the injected HttpClient and turns each JSON
     * envelope into either an ItemAfterSaleRecordDto or a typed exception. Each method sends its
     * request, takes any session-expiry notifier stored on that request, decodes the body text with
     * appJson as an ApiEnvelope, then branches on the envelope code. Both methods repeat this
     * decode-and-branch sequence, so any change to envelope handling must be made in both.
     */
    override suspend fun getItemAfterSaleDetail(id: Long): ItemAfterSaleRecordDto {
        // GET order/item-aftersale/{id}
        val response = client.get("order/item-aftersale/$id")
        // getOrNull yields null when no notifier was attached to the request, and the expiry
        // branch then only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = response.bodyAsText()
        // A malformed body makes decodeFromString throw its own exception, which is not wrapped in
        // ApiBusinessException.
        val env = appJson.decodeFromString(
            ApiEnvelope.serializer(ItemAfterSaleRecordDto.serializer()),
            raw
        )
        // A code in neither set falls to the last branch, where the server message passes through
        // toSafeUserMessage before reaching the exception.
        return when {
            // A success code with null data is still a failure, and the exception carries that
            // success code.
            env.code in SUCCESS_CODES -> env.data ?: throw ApiBusinessException(env.code, "响应数据为空")
            env.code in SESSION_EXPIRED_CODES -> {
                // The notifier runs before the throw, so it is told of the expiry even if the
                // caller catches the exception.
                notifier?.onSessionExpired()
                throw SessionExpiredException(env.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(env.code, env.message.toSafeUserMessage())
        }
    }

    override suspend fun createItemAfterSale(request: CreateItemAfterSaleRequest): ItemAfterSaleRecordDto {
        // POST order/item-aftersale
        val response = client.post("order/item-aftersale") {
            // Marks the request body as JSON for the server.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val raw = response.bodyAsText()
        val env = appJson.decodeFromString(
            ApiEnvelope.serializer(ItemAfterSaleRecordDto.serializer()),
            raw
        )
        return when {
            env.code in SUCCESS_CODES -> env.data ?: throw ApiBusinessException(env.code, "响应数据为空")
            env.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(env.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(env.code, env.message.toSafeUserMessage())
        }
    }
}

/*
 * Implements the order API over a shared Ktor HttpClient: each call sends a request, reads the
 * reply body as an envelope and branches on its code. Success codes yield the payload.
 * Session-expired codes first call any SessionExpiredNotifier attached to the request attributes,
 * then throw SessionExpiredException. Every other code becomes ApiBusinessException with a
 * sanitized message. confirmReceipt hands all envelope handling to checkEnvelope instead.
 */

/**
 * Shared user-facing message for both session-expired branches, so the text never depends on what
 * the server sends.
 */
private const val EXPIRED_MSG = "登录状态已失效，请重新登录"
