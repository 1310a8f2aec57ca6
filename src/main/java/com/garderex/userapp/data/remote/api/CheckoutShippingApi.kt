/*
 * Fetches the shipping choices offered at checkout for one business item and unwraps the server
 * envelope by hand. The request always carries business and id, and carries weight only when one
 * is given. The body is read as text and decoded as an envelope around a list of options. Success
 * codes return the list, session-expiry codes alert the request's notifier and then throw, and
 * every other code throws with a user-safe message.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.builtins.ListSerializer
import kotlin.jvm.Throws

/** Checkout 运费选项接口。 */
class CheckoutShippingApi(private val client: HttpClient) {

    @Throws(ApiBusinessException::class, SessionExpiredException::class)
    suspend fun options(business: String, id: Long, weight: String? = null): List<CheckoutShippingOption> {
        val response = client.get("shipping/checkout-options") {
            parameter("business", business)
            parameter("id", id)
            weight?.let { parameter("weight", it) }
        }
        // The notifier comes from the request attributes and may be absent, in which case session
        // expiry only throws.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val responseText = response.bodyAsText()

        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(ListSerializer(CheckoutShippingOption.serializer())),
            responseText,
        )
        return when {
            // A success code with null data still counts as a business error.
            envelope.code in SUCCESS_CODES ->
                envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            envelope.code in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }
}
