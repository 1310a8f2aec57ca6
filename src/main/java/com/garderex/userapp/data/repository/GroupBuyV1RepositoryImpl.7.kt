/*
 * Posts a group-buy order's fulfillment selection to one of two endpoints, a preview that yields a
 * price and a fulfillment that yields an order, and turns the JSON envelope reply into a domain
 * result. Both methods send the same payload built from the selection, version and request id,
 * then branch on the envelope code: success codes map the data, session-expired codes notify and
 * throw, and any other code throws a business error. Everything thrown inside the block is handed
 * to safeApiCall, which produces the ApiResult.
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
import com.garderex.userapp.data.remote.dto.GroupBuyV1OrderDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1PriceDto
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Price
import com.garderex.userapp.domain.model.GroupBuyV1Selection
import com.garderex.userapp.domain.repository.GroupBuyV1Repository

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.decodeFromString

// Sends the fulfillment preview and fulfillment requests for a group-buy order,
// checks the response envelope and maps its data to the domain model, or reports
// an error or an expired session.
class GroupBuyV1RepositoryImpl(
    private val client: HttpClient
) : GroupBuyV1Repository {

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
            throw ApiBusinessException(envelope.code, toSafeUserMessage(envelope.message))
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
            throw ApiBusinessException(envelope.code, toSafeUserMessage(envelope.message))
        }
    }

}
