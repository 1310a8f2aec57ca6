/*
 * Fetches VIP level benefit data over HTTP and unwraps the server's common response envelope. Both
 * methods follow the same path: a GET on a relative path, then reading the session-expired
 * notifier from the request attributes, then decoding the body text with appJson into an
 * ApiEnvelope around the expected payload. The envelope code then decides the outcome: a success
 * code returns the data, a session-expired code notifies and throws, and any other code throws a
 * business exception.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.CurrentVipLevelBenefitDto
import com.garderex.userapp.data.remote.dto.VipLevelBenefitDto
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

class VipLevelApiImpl(private val client: HttpClient) : VipLevelApi {

    override suspend fun getCurrentBenefit(userId: Long): CurrentVipLevelBenefitDto {
        val response = client.get("user/level/detail-v29/$userId")
        // getOrNull makes the notifier optional; if it is absent, the notification is skipped but
        // SessionExpiredException is still thrown.
        val sessionExpiredNotifier = response.call.request.attributes
            .getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(CurrentVipLevelBenefitDto.serializer()),
            response.bodyAsText(),
        )
        if (envelope.code in SUCCESS_CODES) {
            // A success code with null data is treated as a business error, because the return
            // type cannot be null.
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        // This is checked only after success, so a code in both sets counts as success.
        if (envelope.code in SESSION_EXPIRED_CODES) {
            sessionExpiredNotifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        }
        // The server message goes through toSafeUserMessage before it reaches the exception.
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }

    override suspend fun getAllBenefits(): List<VipLevelBenefitDto> {
        val response = client.get("user/level/benefits")
        val sessionExpiredNotifier = response.call.request.attributes
            .getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(kotlinx.serialization.builtins.ListSerializer(VipLevelBenefitDto.serializer())),
            response.bodyAsText(),
        )
        if (envelope.code in SUCCESS_CODES) {
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        if (envelope.code in SESSION_EXPIRED_CODES) {
            sessionExpiredNotifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        }
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }
}
