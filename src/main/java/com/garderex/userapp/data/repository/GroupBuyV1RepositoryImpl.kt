/*
 * Each method issues one GET marked with skipAuth inside safeApiCall, whose block returns the
 * domain value or throws, and safeApiCall yields the ApiResult. The two activity methods read the
 * raw body text, decode it into an ApiEnvelope wrapping the matching DTO, and branch on the
 * envelope code. The rules method instead relies on the shared checkEnvelope helper before
 * decoding. No state is shared between calls beyond the injected HttpClient.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.AppJson
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.SessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.AgreementDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1ActivityDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1AddressDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1OrderDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1PageDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1PaymentDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1PickupDatesDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1PriceDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1ShippingOptionDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1TrackingDto
import com.garderex.userapp.domain.model.GroupBuyV1Activity
import com.garderex.userapp.domain.model.GroupBuyV1Address
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Page
import com.garderex.userapp.domain.model.GroupBuyV1Payment
import com.garderex.userapp.domain.model.GroupBuyV1PickupDates
import com.garderex.userapp.domain.model.GroupBuyV1Price
import com.garderex.userapp.domain.model.GroupBuyV1Selection
import com.garderex.userapp.domain.model.GroupBuyV1ShippingOption
import com.garderex.userapp.domain.model.GroupBuyV1Tracking
import com.garderex.userapp.domain.repository.GroupBuyV1Repository
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

// Loads group-buy activity pages, a single activity and the activity rules text,
// checking the server envelope for errors and session expiry.
internal class GroupBuyV1RepositoryImpl(internal val client: HttpClient) : GroupBuyV1Repository {
    override suspend fun activities(
        page: Int,
        tab: String,
    ): ApiResult<GroupBuyV1Page<GroupBuyV1Activity>> = safeApiCall {
        // Page size is fixed at 20 here, so callers control only the page number and tab.
        val response = client.get("group-buy/activities") {
            skipAuth()
            parameter("page", page)
            parameter("limit", 20)
            parameter("tab", tab)
        }
        // The session-expiry notifier is read from the request attributes; when it is absent, an
        // expired session still throws but nobody is notified.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        // The envelope serializer is composed from the page and item serializers, so the generic
        // page type decodes without reflection.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GroupBuyV1PageDto.serializer(GroupBuyV1ActivityDto.serializer())),
            body,
        )
        when {
            envelope.code in SUCCESS_CODES -> {
                // A success code with null data is still treated as a business error carrying that
                // same code.
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                GroupBuyV1Page(
                    list = data.list.map { it.toDomain() },
                    total = data.total,
                )
            }

            envelope.code in SESSION_EXPIRED_CODES -> {
                // Notifying before throwing lets session handling run even though the exception
                // then ends this call.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }

            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Same decode-and-branch flow as activities, without paging parameters; the id is placed
     * directly in the path.
     */
    override suspend fun activity(id: Long): ApiResult<GroupBuyV1Activity> = safeApiCall {
        val response = client.get("group-buy/activities/$id") { skipAuth() }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val body = response.bodyAsText()
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GroupBuyV1ActivityDto.serializer()),
            body,
        )
        when {
            envelope.code in SUCCESS_CODES -> {
                val data = envelope.data
                    ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                data.toDomain()
            }

            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }

            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun activityRules(): ApiResult<String> = safeApiCall {
        val response = client.get("agreement/getone") {
            skipAuth()
            parameter("name", "group_buy_activity_rules")
        }
        response.checkEnvelope()
        val dto = appJson.decodeFromString(
            ApiEnvelope.serializer(AgreementDto.serializer()),
            response.bodyAsText(),
        )
        // A missing data object or missing content yields an empty string rather than an error.
        dto.data?.content.orEmpty()
    }

    /*
     * Places group-buy orders and fetches pages of them over HTTP, turning the JSON envelope into
     * domain objects or exceptions. Both methods follow the same path inside safeApiCall: send the
     * request, read the session-expiry notifier from the request attributes, decode the body text with
     * appJson into an ApiEnvelope, then branch on its code. Success codes yield mapped domain data,
     * session-expired codes notify and throw, and any other code throws a business exception.
     */
    /**
     * Group-buy repository backed by the HTTP API; each call runs its request
     * and decodes the response envelope.
     */
    /**
     * The body carries the id as activityId and requestId unchanged as clientRequestId, next to
     * quantity.
     */
    override suspend fun join(
        id: Long,
        quantity: Int,
        requestId: String,
    ): ApiResult<GroupBuyV1Order> = safeApiCall {
        val response =
            client.post("group-buy/orders") {
                contentType(ContentType.Application.Json)
                setBody(
                    buildJsonObject {
                        put("activityId", id)
                        put("quantity", quantity)
                        put("clientRequestId", requestId)
                    },
                )
            }
        // The notifier comes from the request's attributes, so it is null when none was attached;
        // the session-expired branch then skips notifying but still throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)

        // A body that does not decode throws here, before any code is checked.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(GroupBuyV1OrderDto.serializer()),
            response.bodyAsText(),
        )

        // SUCCESS_CODES is tested first, so a code in both sets counts as success; other codes
        // surface the server message only after toSafeUserMessage.
        when (envelope.code) {
            in SUCCESS_CODES -> {
                // A success code with null data still fails, reusing the envelope's code.
                val data = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                data.toDomain()
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun orders(page: Int, status: String): ApiResult<GroupBuyV1Page<GroupBuyV1Order>> = safeApiCall {
        val response =
            client.get("group-buy/orders") {
                parameter("page", page)
                // Page size is fixed at 20 and cannot be changed through this method.
                parameter("limit", 20)
                // A blank status, such as "" or "  ", sends no status parameter at all.
                if (status.isNotBlank()) {
                    parameter("status", status)
                }
            }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope =
            appJson.decodeFromString(
                ApiEnvelope.serializer(GroupBuyV1PageDto.serializer(GroupBuyV1OrderDto.serializer())),
                response.bodyAsText(),
            )
        when (envelope.code) {
            in SUCCESS_CODES -> {
                val page = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
                // This local page shadows the parameter; each item is mapped to its domain form
                // and total is copied unchanged.
                GroupBuyV1Page(list = page.list.map { item -> item.toDomain() }, total = page.total)
            }
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /*
     * Two suspend calls fetch one group-buy order and its tracking with the shared HttpClient. Each
     * runs inside safeApiCall, so anything thrown in its block is left to that wrapper. Both read the
     * body as text and decode it with appJson into an ApiEnvelope around the matching DTO, then judge
     * the outcome by the envelope code, not the HTTP status. A session-expired code calls the notifier
     * and throws. Any other non-success code, or a missing data field, throws a business exception;
     * otherwise the DTO is mapped to its domain model.
     */
    // Fetches a group-buy order and its tracking, decodes the envelope and maps session or business errors.
    override suspend fun order(no: String): ApiResult<GroupBuyV1Order> = safeApiCall {
        // The shippingOptionsVersion=2 query parameter is sent only on the order request; tracking
        // sends none.
        val response = client.get(orderUrl(no)) { parameter("shippingOptionsVersion", 2) }
        // The notifier is read from the attributes of the request that was actually sent, so it is
        // null when none was attached, and the call below then skips notification.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(GroupBuyV1OrderDto.serializer()), response.bodyAsText())
        if (envelope.code !in SUCCESS_CODES) {
            // Session expiry is checked only inside the non-success branch, so a code listed in
            // both sets is treated as success.
            if (envelope.code in SESSION_EXPIRED_CODES) {
                // The notifier runs before the throw, so it fires even though the block then
                // aborts.
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            // The server message passes through toSafeUserMessage before it goes into the
            // exception.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
    }

    override suspend fun tracking(no: String): ApiResult<GroupBuyV1Tracking> = safeApiCall {
        // Tracking appends /tracking to the order URL; the checks below mirror order() step for
        // step, so any change to error handling must be made in both.
        val response = client.get("${orderUrl(no)}/tracking")
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(ApiEnvelope.serializer(GroupBuyV1TrackingDto.serializer()), response.bodyAsText())
        if (envelope.code !in SUCCESS_CODES) {
            if (envelope.code in SESSION_EXPIRED_CODES) {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
    }

    /*
     * Fetches a group-buy order's shipping options and pickup dates over HTTP and maps them to domain
     * models. Both methods follow one path: GET a path under the order URL for no, read the
     * session-expiry notifier from the request attributes, decode the body as an ApiEnvelope, then
     * branch on its code. Success codes yield the mapped data, and a null data field throws
     * ApiBusinessException. Session-expired codes notify and throw SessionExpiredException, and any
     * other code throws ApiBusinessException with the message passed through toSafeUserMessage.
     */
    override suspend fun shippingOptions(no: String): ApiResult<List<GroupBuyV1ShippingOption>> = safeApiCall {
        val response = client.get("${orderUrl(no)}/shipping-options") {
            // The request carries shippingOptionsVersion 2, and the body below is decoded as a
            // list of GroupBuyV1ShippingOptionDto.
            parameter("shippingOptionsVersion", 2)
        }
        // The notifier is optional: getOrNull yields null when the request has none, and the
        // session-expired branch then only throws.
        val sessionExpiredNotifier = response.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val payload = appJson.decodeFromString(
            ApiEnvelope.serializer(ListSerializer(GroupBuyV1ShippingOptionDto.serializer())),
            response.bodyAsText(),
        )
        if (payload.code in SUCCESS_CODES) {
            (payload.data ?: throw ApiBusinessException(payload.code, "响应数据为空")).mapNotNull { it.toDomain() }
        } else {
            if (payload.code in SESSION_EXPIRED_CODES) {
                // The notifier is called before the throw, so expiry is reported through it as
                // well as through the exception.
                sessionExpiredNotifier?.onSessionExpired()
                throw SessionExpiredException(payload.code, "登录状态已失效，请重新登录")
            }
            throw ApiBusinessException(payload.code, payload.message.toSafeUserMessage())
        }
    }

    override suspend fun pickupDates(no: String): ApiResult<GroupBuyV1PickupDates> = safeApiCall {
        val response = client.get("${orderUrl(no)}/pickup-dates")
        val sessionExpiredNotifier = response.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val payload = appJson.decodeFromString(
            ApiEnvelope.serializer(GroupBuyV1PickupDatesDto.serializer()),
            response.bodyAsText(),
        )
        if (payload.code in SUCCESS_CODES) {
            (payload.data ?: throw ApiBusinessException(payload.code, "响应数据为空")).toDomain()
        } else {
            if (payload.code in SESSION_EXPIRED_CODES) {
                sessionExpiredNotifier?.onSessionExpired()
                throw SessionExpiredException(payload.code, "登录状态已失效，请重新登录")
            }
            throw ApiBusinessException(payload.code, payload.message.toSafeUserMessage())
        }
    }

    /*
     * Implements the group-buy repository over a Ktor HttpClient, and wraps each request in
     * safeApiCall, which yields the ApiResult. Both methods decode the body as an ApiEnvelope and
     * check its code. A code outside SUCCESS_CODES is a failure: session-expired codes first notify
     * through the request attribute and then throw SessionExpiredException, and all other codes throw
     * ApiBusinessException. A null data payload is rejected before the DTOs are mapped to domain
     * models.
     */
    /**
     * Posts quantity and version as a JSON object to the order's quantity path and returns the
     * updated order mapped from the response.
     */
    override suspend fun changeQuantity(no: String, quantity: Int, version: Int): ApiResult<GroupBuyV1Order> = safeApiCall {
        val body: JsonObject = buildJsonObject {
            put("quantity", quantity)
            put("version", version)
        }
        val response = client.post("${orderUrl(no)}/quantity") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The notifier is read from the request attributes; getOrNull gives null when none was
        // attached, and then the session-expired branch only throws.
        val notifier = response.call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
        val envelope = AppJson.decodeFromString<ApiEnvelope<GroupBuyV1OrderDto>>(response.bodyAsText())
        // The business error message passes through toSafeUserMessage, while the session-expired
        // case always uses its own fixed message.
        if (envelope.code !in SUCCESS_CODES) {
            if (envelope.code !in SESSION_EXPIRED_CODES) {
                throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
            }
            notifier?.onSessionExpired()
            throw SessionExpiredException(
                envelope.code,
                "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
            )
        }
        // A success code with null data still fails, and the failure keeps the envelope's success
        // code.
        val data = envelope.data
            ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        data.toDomain()
    }

    /**
     * Collects every address by walking pages of up to 100 items into one list.
     */
    override suspend fun addresses(): ApiResult<List<GroupBuyV1Address>> = safeApiCall {
        val items = mutableListOf<GroupBuyV1Address>()
        var page = 1
        // Load pages until an empty page arrives or all reported addresses are collected.
        while (true) {
            val response = client.get("address/list") {
                // The post-increment sends the current page and then advances it, so requests go
                // out as page 1, 2, 3 and so on.
                parameter("page", page++)
                parameter("limit", 100)
            }
            val notifier = response.call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
            val envelope = AppJson.decodeFromString<ApiEnvelope<GroupBuyV1PageDto<GroupBuyV1AddressDto>>>(
                response.bodyAsText(),
            )
            if (envelope.code !in SUCCESS_CODES) {
                if (envelope.code !in SESSION_EXPIRED_CODES) {
                    throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
                }
                notifier?.onSessionExpired()
                throw SessionExpiredException(
                    envelope.code,
                    "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
                )
            }
            val data = envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
            items += data.list.map { it.toDomain() }
            // With total 250, pages of 100, 100 and 50 bring items to 250 and the loop stops. The
            // empty-page check ends the loop when the server reports a total larger than it
            // actually returns.
            if (data.list.isEmpty() || items.size >= data.total) break
        }
        // toList hands back a read-only copy rather than the mutable accumulator.
        items.toList()
    }

    /**
     * Group-buy repository backed by the remote API; this section covers the
     * checkout preview and checkout payment calls.
     */
    /**
     * Sends the same body as pay, built by payload from selection, requestId and version; only the
     * path and the decoded DTO differ.
     */
    override suspend fun preview(
        no: String,
        selection: GroupBuyV1Selection,
        requestId: String,
        version: Int,
    ): ApiResult<GroupBuyV1Price> = safeApiCall {
        val response = client
            .post(orderUrl(no) + "/checkout-preview") {
                contentType(ContentType.Application.Json)
                setBody(payload(selection, requestId, version))
            }
        // Notifier attached to the request by the client factory, if any
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // No HTTP status is checked here, so the envelope code alone picks the outcome.
        val envelope = appJson.decodeFromString<ApiEnvelope<GroupBuyV1PriceDto>>(response.bodyAsText())
        val code = envelope.code
        // Success is tested first, so a code that is in both SUCCESS_CODES and
        // SESSION_EXPIRED_CODES counts as success.
        if (code in SUCCESS_CODES) {
            // A success envelope with null data becomes a business error that keeps the server's
            // code.
            val data = envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
            // The labeled return leaves only the safeApiCall lambda and hands it the mapped model.
            return@safeApiCall data.toDomain()
        }
        if (code !in SESSION_EXPIRED_CODES) {
            // The server message goes through toSafeUserMessage before it reaches the exception.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier fires before the throw. If the client factory attached none, the exception
        // is still thrown with no callback.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
        )
    }

    /**
     * Mirrors preview step for step, so any change to the code mapping must be made in both.
     */
    override suspend fun pay(
        no: String,
        selection: GroupBuyV1Selection,
        requestId: String,
        version: Int,
    ): ApiResult<GroupBuyV1Payment> = safeApiCall {
        val response = client
            .post(orderUrl(no) + "/checkout") {
                contentType(ContentType.Application.Json)
                setBody(payload(selection, requestId, version))
            }
        // Notifier attached to the request by the client factory, if any
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // Decodes GroupBuyV1PaymentDto, the only difference from preview's decoding.
        val envelope = appJson.decodeFromString<ApiEnvelope<GroupBuyV1PaymentDto>>(response.bodyAsText())
        val code = envelope.code
        if (code in SUCCESS_CODES) {
            val data = envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
            return@safeApiCall data.toDomain()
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

    /*
     * Posts a group-buy order's fulfillment selection to one of two endpoints, a preview that yields a
     * price and a fulfillment that yields an order, and turns the JSON envelope reply into a domain
     * result. Both methods send the same payload built from the selection, version and request id,
     * then branch on the envelope code: success codes map the data, session-expired codes notify and
     * throw, and any other code throws a business error. Everything thrown inside the block is handed
     * to safeApiCall, which produces the ApiResult.
     */
    // Sends the fulfillment preview and fulfillment requests for a group-buy order,
    // checks the response envelope and maps its data to the domain model, or reports
    // an error or an expired session.
    /**
     * Returns the price for the given selection; the order number picks the URL and the version
     * and request id travel in the body.
     */
    override suspend fun previewFulfillment(
        no: String,
        selection: GroupBuyV1Selection,
        version: Int,
        requestId: String
    ): ApiResult<GroupBuyV1Price> = safeApiCall {
        val response = client.post(orderUrl(no) + "/fulfillment-preview") {
            contentType(ContentType.Application.Json)
            setBody(fulfillmentPayload(selection, version, requestId))
        }
        // The notifier is looked up on the request's attributes; when none was attached it is null
        // and an expired session only throws.
        val notifier = response.call.request.attributes
            .getOrNull(sessionExpiredNotifierAttributeKey)
        // The body is read as text and decoded as an envelope whatever the HTTP status, so an
        // error reply still yields its code; a body that is not a valid envelope makes the decode
        // throw.
        val envelope: ApiEnvelope<GroupBuyV1PriceDto> = appJson.decodeFromString(response.bodyAsText())
        // A success code with null data is still a failure, reported as a business error that
        // carries that success code.
        if (envelope.code in SUCCESS_CODES) {
            (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
        } else if (envelope.code in SESSION_EXPIRED_CODES) {
            // Let the session holder clear the login before reporting the expiry
            notifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        } else {
            // The server message is passed through toSafeUserMessage before it reaches the caller.
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Follows the same request and reply steps as the preview, but posts to the fulfillment path
     * and maps the data to an order.
     */
    override suspend fun fulfill(
        no: String,
        selection: GroupBuyV1Selection,
        version: Int,
        requestId: String
    ): ApiResult<GroupBuyV1Order> = safeApiCall {
        val response = client.post(orderUrl(no) + "/fulfillment") {
            contentType(ContentType.Application.Json)
            setBody(fulfillmentPayload(selection, version, requestId))
        }
        val notifier = response.call.request.attributes
            .getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope: ApiEnvelope<GroupBuyV1OrderDto> = appJson.decodeFromString(response.bodyAsText())
        if (envelope.code in SUCCESS_CODES) {
            (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
        } else if (envelope.code in SESSION_EXPIRED_CODES) {
            // Let the session holder clear the login before reporting the expiry
            notifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        } else {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /*
     * Calls group-buy payment and exit endpoints over Ktor and turns their JSON envelopes into domain
     * models. Each method posts a request, reads the session-expired notifier from the sent request,
     * decodes the body text as an ApiEnvelope, then branches on its code. Success codes return the
     * mapped data. Session-expired codes fire the notifier and throw SessionExpiredException. Any
     * other code throws ApiBusinessException. Each body runs inside safeApiCall, whose ApiResult is
     * what callers receive.
     */
    /**
     * Keeps no state of its own; every call goes through the injected client.
     */
    override suspend fun payment(no: String, close: Boolean): ApiResult<GroupBuyV1Payment> = safeApiCall {
        // The order number is URL-encoded so it stays one path segment, so "A/1" is sent as
        // "A%2F1". close and platform=APP go in the query string, and no body is sent.
        val response = client.post("group-buy/orders/${no.encodeURLParameter()}/payment?close=$close&platform=APP")
        // getOrNull yields null when the request carries no notifier attribute, and then the
        // expired-session branch only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<GroupBuyV1PaymentDto>>(response.bodyAsText())
        // A success code with null data is raised as a business error with the same code, because
        // the mapped result must be non-null.
        when (envelope.code) {
            in SUCCESS_CODES -> (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Resumes payment under the group-buy/payments path rather than orders, posting an empty JSON
     * object as the body with platform=APP in the query.
     */
    override suspend fun resumePayment(no: String): ApiResult<GroupBuyV1Payment> = safeApiCall {
        val body = buildJsonObject { }
        val response = client.post("group-buy/payments/${no.encodeURLParameter()}/resume?platform=APP") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The client attaches the notifier to each request so an expired session can be reported.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<GroupBuyV1PaymentDto>>(response.bodyAsText())
        when (envelope.code) {
            in SUCCESS_CODES -> (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    /**
     * Exits a group-buy order and returns the updated order, so it decodes an order envelope
     * instead of a payment one. The path comes from orderUrl(no) plus /exit.
     */
    override suspend fun exit(no: String, requestId: String): ApiResult<GroupBuyV1Order> = safeApiCall {
        // The caller's requestId is sent in the JSON body under the key clientRequestId.
        val body = buildJsonObject { put("clientRequestId", requestId) }
        val response = client.post("${orderUrl(no)}/exit") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString<ApiEnvelope<GroupBuyV1OrderDto>>(response.bodyAsText())
        // The else branch passes the server message through toSafeUserMessage before it becomes
        // the exception text.
        when (envelope.code) {
            in SUCCESS_CODES -> (envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")).toDomain()
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }
    override suspend fun receive(no: String, version: Int): ApiResult<GroupBuyV1Order> = safeApiCall {
        // The URL is the encoded order path plus /receive, so an order number "A/1" gives
        // group-buy/orders/A%2F1/receive, and the body is just {"version": version}.
        post<GroupBuyV1OrderDto>("${orderUrl(no)}/receive", buildJsonObject { put("version", version) }).toDomain()
    }

    /**
     * Encoding the number keeps characters such as / or ? inside one path segment instead of
     * changing the path or starting a query.
     */
    private fun orderUrl(no: String): String = "group-buy/orders/${no.encodeURLParameter()}"

    // Posts the payload as JSON and unwraps the API envelope; on a session-expired code the
    // notifier attached to the request is told before the exception is thrown.
    @Throws(ApiBusinessException::class, SessionExpiredException::class)
    private suspend inline fun <reified T> post(url: String, payload: JsonObject): T {
        val response = client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        // The notifier is null when no notifier was attached to the request, and the
        // session-expired call further down is then skipped.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = response.bodyAsText()
        // The reified T lets the envelope serializer be resolved from appJson's module at each
        // call site, which is why this helper has to be inline.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(appJson.serializersModule.serializer<T>()),
            text
        )
        val code = envelope.code
        // A success code with null data still fails, with an ApiBusinessException that keeps the
        // server code and a fixed message.
        if (code in SUCCESS_CODES) {
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        // Any code that is neither a success nor a session-expired code becomes an
        // ApiBusinessException with the server message passed through toSafeUserMessage.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier runs before the throw, so it hears of the expiry even though the caller
        // only sees the exception.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        )
    }

    private fun GroupBuyV1Selection.fulfillmentPayload(version: Int, id: String): JsonObject = buildJsonObject {
        put("clientRequestId", id)
        put("version", version)
        put("deliveryType", delivery)
        // For delivery 1, shippingOptionsVersion is always 2, and a null addressId or
        // expectedShippingFee is left out rather than sent as null. For delivery 2, the name and
        // phone are trimmed. Any other delivery value sends only the three common keys.
        if (delivery == 1) {
            put("expressType", express)
            put("shippingOptionsVersion", 2)
            addressId?.let { put("addressId", it) }
            expectedShippingFee?.let { put("expectedShippingFee", it) }
        }
        if (delivery == 2) {
            put("receiverName", name.trim())
            put("receiverPhone", phone.trim())
            put("pickupReservationDate", date)
        }
    }

    /**
     * Here the version goes under orderVersion, whereas the fulfilment body calls it version, and
     * platform is always "APP".
     */
    private fun GroupBuyV1Selection.payload(id: String, version: Int): JsonObject = buildJsonObject {
        put("clientRequestId", id)
        put("paymentMethod", method)
        put("payPassword", password)
        put("platform", "APP")
        put("orderVersion", version)
    }
}
