/*
 * Calls three payment-scene endpoints and turns each reply into a DTO or an exception. Each method
 * sends its request and reads an optional session-expiry notifier from that request's attributes.
 * It then decodes the body text as an ApiEnvelope that wraps the expected DTO, and branches on the
 * envelope code. Success codes return the data, session-expired codes trigger the notifier and
 * throw SessionExpiredException, and any other code throws ApiBusinessException.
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
import com.garderex.userapp.data.remote.dto.BalanceReplenishRequestDto
import com.garderex.userapp.data.remote.dto.BalanceReplenishResultDto
import com.garderex.userapp.data.remote.dto.PaymentSceneAccountsDto
import com.garderex.userapp.data.remote.dto.PaymentScenePolicyDto

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The methods share no state besides the injected client, so callers may invoke them in any order.
 */
class PaymentSceneApiImpl(
    private val client: HttpClient,
) : PaymentSceneApi {

    override suspend fun getPaymentScenePolicy(includeGroupBuyShipping: Boolean): PaymentScenePolicyDto {
        val response = client.get("payment/scenes") {
            // The query parameter is sent only when the flag is true; false leaves it out rather
            // than sending false.
            if (includeGroupBuyShipping) {
                parameter("includeGroupBuyShipping", true)
            }
        }
        // getOrNull keeps the notifier optional: without it, an expired session still throws but
        // no listener is told.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The body is decoded by hand, so malformed JSON or a shape mismatch fails with the
        // serializer's exception, not ApiBusinessException.
        val env = appJson.decodeFromString(
            ApiEnvelope.serializer(PaymentScenePolicyDto.serializer()),
            response.bodyAsText(),
        )
        // A success code with null data still fails, keeping the code with a fixed message;
        // unknown codes carry the server message through toSafeUserMessage.
        return when (env.code) {
            in SUCCESS_CODES -> env.data ?: throw ApiBusinessException(env.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                // The notifier runs before the throw, so it fires even if the caller catches the
                // exception.
                notifier?.onSessionExpired()
                throw SessionExpiredException(env.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(env.code, env.message.toSafeUserMessage())
        }
    }

    override suspend fun getPaymentSceneAccounts(sceneKey: String): PaymentSceneAccountsDto {
        val response = client.get("payment/scene-accounts") {
            // Ktor's parameter skips null values, so a null sceneKey sends no sceneKey parameter
            // at all.
            parameter("sceneKey", sceneKey)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val env = appJson.decodeFromString(
            ApiEnvelope.serializer(PaymentSceneAccountsDto.serializer()),
            response.bodyAsText(),
        )
        // The branching matches getPaymentScenePolicy, with the same success, expiry and fallback
        // rules.
        return when (env.code) {
            in SUCCESS_CODES -> env.data ?: throw ApiBusinessException(env.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(env.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(env.code, env.message.toSafeUserMessage())
        }
    }

    override suspend fun submitBalanceReplenish(
        request: BalanceReplenishRequestDto,
    ): BalanceReplenishResultDto {
        val response = client.post("user/recharge/replenish/balance") {
            // The JSON content type tells the client how to send the request DTO.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val env = appJson.decodeFromString(
            ApiEnvelope.serializer(BalanceReplenishResultDto.serializer()),
            response.bodyAsText(),
        )
        // As above, only a success code with non-null data returns a result; every other outcome
        // throws.
        return when (env.code) {
            in SUCCESS_CODES -> env.data ?: throw ApiBusinessException(env.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(env.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(env.code, env.message.toSafeUserMessage())
        }
    }
}
