/*
 * Wraps the remote endpoints for withdraw orders, plate reservations, reservation quotas and
 * material inventory behind the WithdrawApi interface, using a shared Ktor HttpClient and relative
 * paths. Calls that return data pass the response to unwrapData, which decodes the ApiEnvelope and
 * hands back only its data field. Calls that return nothing pass the response to checkEnvelope
 * instead, and any data in the reply is dropped. The class keeps no state besides the client, so
 * each call stands on its own.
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
import com.garderex.userapp.data.remote.dto.CreateReservationRequest
import com.garderex.userapp.data.remote.dto.CreateWithdrawRequest
import com.garderex.userapp.data.remote.dto.MaterialInventoryDto
import com.garderex.userapp.data.remote.dto.MaterialReservationRequest
import com.garderex.userapp.data.remote.dto.PickupOrderRequestDto
import com.garderex.userapp.data.remote.dto.PickupOrderResponseDto
import com.garderex.userapp.data.remote.dto.ReservationDto
import com.garderex.userapp.data.remote.dto.ReservationPageDto
import com.garderex.userapp.data.remote.dto.ReservationQuotaDto
import com.garderex.userapp.data.remote.dto.WithdrawOrderDto
import com.garderex.userapp.data.remote.dto.WithdrawOrderPageDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.decodeFromString

class WithdrawApiImpl(private val client: HttpClient) : WithdrawApi {

    /**
     * Posts to the same path as createPickupOrder; only the request and response body types
     * differ.
     */
    override suspend fun createWithdrawOrder(request: CreateWithdrawRequest): WithdrawOrderDto =
        client.post("goldprincipal/plate-exchange2") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.unwrapData()

    override suspend fun createPickupOrder(request: PickupOrderRequestDto): PickupOrderResponseDto =
        client.post("goldprincipal/plate-exchange2") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.unwrapData()

    /**
     * Page and limit are sent unchanged as query parameters, with no range check here.
     */
    override suspend fun getWithdrawOrders(page: Int, limit: Int): WithdrawOrderPageDto =
        client.get("goldprincipal/plate-exchange-orders") {
            parameter("page", page)
            parameter("limit", limit)
        }.unwrapData()

    override suspend fun getMyReservations(page: Int, limit: Int): ReservationPageDto =
        client.get("plate-reservation/my-reservations") {
            parameter("page", page)
            parameter("limit", limit)
        }.unwrapData()

    /**
     * The id is placed straight into the URL path rather than sent as a query parameter.
     */
    override suspend fun getReservationDetail(reservationId: Long): ReservationDto =
        client.get("plate-reservation/detail/$reservationId").unwrapData()

    /**
     * Weight goes out as a Double query parameter, and the reply data is decoded as a list of
     * quota entries.
     */
    override suspend fun getReservationQuota(metalType: Int, weight: Double): List<ReservationQuotaDto> =
        client.get("plate-reservation/quotaByWeight") {
            parameter("metalType", metalType)
            parameter("weight", weight)
        }.unwrapData()

    override suspend fun cancelReservation(reservationId: Long) {
        client.post("plate-reservation/cancel/$reservationId").checkEnvelope()
    }

    /**
     * This cancel is sent as a GET, with the order number in the query string rather than in a
     * body.
     */
    override suspend fun cancelWithdrawOrder(orderNo: String) {
        client.get("goldprincipal/cancel-plate-exchange-order") {
            parameter("orderNo", orderNo)
        }.checkEnvelope()
    }

    override suspend fun createReservation(request: CreateReservationRequest) {
        client.post("plate-reservation/create") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    override suspend fun getMaterialInventory(metalType: Int): List<MaterialInventoryDto> =
        client.get("gold-bar/inventory/list") {
            parameter("metalType", metalType)
        }.unwrapData()

    /**
     * Posts to the same path as createReservation, differing only in the request body type.
     */
    override suspend fun createMaterialReservation(request: MaterialReservationRequest) {
        client.post("plate-reservation/create") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.checkEnvelope()
    }

    // Decodes the envelope and returns its data; on a session-expired code the notifier is told before throwing.
    private suspend inline fun <reified T> HttpResponse.unwrapData(): T {
        // getOrNull returns null when no notifier was attached to the request, in which case an
        // expired session still throws but nobody is told.
        val notifier = call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val text = bodyAsText()
        // Because the function is inline with a reified T, the decoder knows the concrete data
        // type at each call site, for example List<ReservationQuotaDto> for the quota call.
        val envelope = appJson.decodeFromString<ApiEnvelope<T>>(text)
        val code = envelope.code
        // A success code with missing data throws rather than returning null, so callers always
        // receive a non-null T.
        if (code in SUCCESS_CODES) {
            return envelope.data
                ?: throw ApiBusinessException(envelope.code, "\u54cd\u5e94\u6570\u636e\u4e3a\u7a7a")
        }
        // Any code that is neither success nor session-expired becomes a business error carrying
        // the server message after toSafeUserMessage.
        if (code !in SESSION_EXPIRED_CODES) {
            throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
        // The notifier is called before the throw, so it is told even if the caller catches the
        // exception.
        notifier?.onSessionExpired()
        throw SessionExpiredException(
            envelope.code,
            "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
        )
    }
}
