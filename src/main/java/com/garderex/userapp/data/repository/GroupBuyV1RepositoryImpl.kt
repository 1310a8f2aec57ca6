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
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.checkEnvelope
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.AgreementDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1ActivityDto
import com.garderex.userapp.data.remote.dto.GroupBuyV1PageDto
import com.garderex.userapp.domain.model.GroupBuyV1Activity
import com.garderex.userapp.domain.model.GroupBuyV1Page
import com.garderex.userapp.domain.repository.GroupBuyV1Repository

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

// Loads group-buy activity pages, a single activity and the activity rules text,
// checking the server envelope for errors and session expiry.
internal class GroupBuyV1RepositoryImpl(private val client: HttpClient) : GroupBuyV1Repository {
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

}
