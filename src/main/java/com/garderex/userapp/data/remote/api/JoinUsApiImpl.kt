/*
 * Implements the join-us remote API on a Ktor HttpClient. Each method sends a GET or POST to a
 * fixed relative path, adding page and limit query parameters for paged lists. Each response then
 * goes to one of three envelope handlers. unwrap demands data on success, unwrapNullable lets data
 * be absent, and checkEnvelope serves POSTs whose result is dropped. The class keeps no state
 * between calls, so methods may run in any order or concurrently on the same client.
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
import com.garderex.userapp.data.remote.dto.DaigouApplicationDto
import com.garderex.userapp.data.remote.dto.DaigouDetailDto
import com.garderex.userapp.data.remote.dto.DaigouIncomeDto
import com.garderex.userapp.data.remote.dto.MerchantCategoryDto
import com.garderex.userapp.data.remote.dto.MerchantRecordDto
import com.garderex.userapp.data.remote.dto.PagedListDto
import com.garderex.userapp.data.remote.dto.PromoterDashboardDto
import com.garderex.userapp.data.remote.dto.PromoterIncomeDto
import com.garderex.userapp.data.remote.dto.PromoterInviteDto
import com.garderex.userapp.data.remote.dto.PromoterWithdrawRecordDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class JoinUsApiImpl(private val client: HttpClient) : JoinUsApi {

    override suspend fun getPromoterDashboard(): PromoterDashboardDto {
        val response = client.get {
            url("promoter/dashboard")
        }
        return response.unwrap()
    }

    /**
     * page and limit go into the query unchanged and unvalidated; page=2, limit=20 yields
     * ?page=2&limit=20, and the other paged methods below follow the same pattern.
     */
    override suspend fun getPromoterInvites(page: Int, limit: Int): PagedListDto<PromoterInviteDto> {
        val response = client.get {
            url("promoter/invites")
            parameter("page", page)
            parameter("limit", limit)
        }
        return response.unwrap()
    }

    override suspend fun getPromoterIncomeDetails(page: Int, limit: Int): PagedListDto<PromoterIncomeDto> {
        val response = client.get {
            url("promoter/wallet/records")
            parameter("page", page)
            parameter("limit", limit)
        }
        return response.unwrap()
    }

    override suspend fun getPromoterWithdrawRecords(page: Int, limit: Int): PagedListDto<PromoterWithdrawRecordDto> {
        val response = client.get {
            url("promoter/wallet/withdraw/records")
            parameter("page", page)
            parameter("limit", limit)
        }
        return response.unwrap()
    }

    /**
     * The amount is wrapped in PromoterWithdrawRequest and serialized as JSON; nothing is
     * returned, so success means only that the envelope passed checkEnvelope.
     */
    override suspend fun promoterWithdraw(amount: Double) {
        val response = client.post {
            url("promoter/wallet/withdraw")
            contentType(ContentType.Application.Json)
            setBody(PromoterWithdrawRequest(amount))
        }
        response.checkEnvelope()
    }

    override suspend fun getDaigouDetail(uid: Long): DaigouDetailDto {
        val response = client.get {
            url("daigou/detail/$uid")
        }
        return response.unwrap()
    }

    override suspend fun getDaigouApplication(): DaigouApplicationDto? {
        val response = client.get {
            url("join-team/application/detail/user-role")
            // roleType is always 1 here, so this endpoint is only queried for that one role value.
            parameter("roleType", 1)
        }
        // unwrapNullable turns a success envelope without data into null instead of an error.
        return response.unwrapNullable()
    }

    override suspend fun submitDaigouApplication(request: DaigouApplicationRequest) {
        val response = client.post {
            url("join-team/application/submit")
            contentType(ContentType.Application.Json)
            if (request != null) {
                setBody(request)
            } else {
                // setBody is reified on its argument's type, so casting the null pins the body
                // type to DaigouApplicationRequest? rather than Nothing?, giving the serializer a
                // concrete type for the null body.
                setBody(null as DaigouApplicationRequest?)
            }
        }
        response.checkEnvelope()
    }

    override suspend fun getDaigouIncomeDetails(page: Int, limit: Int): PagedListDto<DaigouIncomeDto> {
        val response = client.get {
            url("daigou/income-detail/list")
            parameter("page", page)
            parameter("limit", limit)
        }
        return response.unwrap()
    }

    override suspend fun getMerchantCategory(): List<MerchantCategoryDto> {
        val response = client.get {
            url("sbmerchant/category/list")
        }
        return response.unwrap()
    }

    override suspend fun getMerchantRecord(): MerchantRecordDto? {
        val response = client.get {
            url("merchant/record")
        }
        // As with the application lookup, a success envelope with no data returns null rather than
        // throwing.
        return response.unwrapNullable()
    }

    override suspend fun merchantApply(request: MerchantApplyRequest) {
        val response = client.post {
            url("merchant/apply")
            contentType(ContentType.Application.Json)
            if (request != null) {
                setBody(request)
            } else {
                // Same typed-null cast as in submitDaigouApplication, here pinning the body type
                // to MerchantApplyRequest?.
                setBody(null as MerchantApplyRequest?)
            }
        }
        response.checkEnvelope()
    }
}

/**
 * Decodes the response envelope and returns its data, which must be present.
 * Notifies the session-expired listener and throws when the session is no longer valid.
 */
private suspend inline fun <reified T> HttpResponse.unwrap(): T {
    // The notifier is optional; when no notifier is stored in the request attributes, session
    // expiry still throws but nobody is notified.
    val notifier: SessionExpiredNotifier? =
        call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
    val text = bodyAsText()
    // A malformed body makes decodeFromString throw, and that exception is not caught here, so it
    // reaches the caller as is.
    val envelope = appJson.decodeFromString<ApiEnvelope<T>>(text)
    val code = envelope.code
    if (code in SUCCESS_CODES) {
        // A success code with null data is still treated as a failure and carries the envelope's
        // own code.
        return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
    }
    // Codes fall through in order: success returns, any code outside the session-expired set
    // throws a business error, and only session-expired codes reach the notifier.
    if (code !in SESSION_EXPIRED_CODES) {
        // The server message passes through toSafeUserMessage before it is stored in the
        // exception.
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }
    // The listener is called before the throw, so it runs even though the caller only sees
    // SessionExpiredException.
    notifier?.onSessionExpired()
    throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
}

/**
 * Same as [unwrap], but a missing data field on success yields null.
 */
private suspend inline fun <reified T : Any> HttpResponse.unwrapNullable(): T? {
    val notifier: SessionExpiredNotifier? =
        call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
    val text = bodyAsText()
    // Decoding into ApiEnvelope<T?> lets the data field be null, which unwrap would instead reject
    // with an error.
    val envelope = appJson.decodeFromString<ApiEnvelope<T?>>(text)
    val code = envelope.code
    if (code in SUCCESS_CODES) {
        return envelope.data
    }
    if (code !in SESSION_EXPIRED_CODES) {
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }
    notifier?.onSessionExpired()
    throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
}
