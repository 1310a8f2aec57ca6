/*
 * Decodes a response body into an envelope of code, message and data, then maps the code to an
 * outcome. Success codes return the data. Session-expired codes call a notifier and then throw.
 * Every other code throws a business error. A notifier passed as an argument is used first;
 * otherwise one is taken from the request attributes. Both functions read the whole body as text.
 */
package com.garderex.userapp.core.network

import com.garderex.userapp.core.util.toSafeUserMessage
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

/**
 * 业务接口统一响应壳：`{ "code": 0, "message": null, "data": {...} }`。
 */
@Serializable
data class ApiEnvelope<T>(
    val code: Int,
    val message: String? = null,
    val data: T? = null,
)

/**
 * Both 200 and 20000 count as business success, so either server code convention unwraps.
 */
@PublishedApi
internal val SUCCESS_CODES: Set<Int> = setOf(200, 20000)

/**
 * Any of these codes calls the notifier before SessionExpiredException is thrown.
 */
@PublishedApi
internal val SESSION_EXPIRED_CODES: Set<Int> = setOf(401, 410000, 410001, 410002)

/**
 * 解包 `ApiEnvelope<T>` 响应并返回 `data`：成功码但 `data` 为空或业务失败时抛出 [ApiBusinessException]；
 * 登录失效时先通知 [SessionExpiredNotifier]，再抛出 [SessionExpiredException]。
 */
@Throws(ApiBusinessException::class, SessionExpiredException::class)
internal suspend inline fun <reified T> HttpResponse.unwrapEnvelope(
    notifier: SessionExpiredNotifier? = null,
): T {
    val effectiveNotifier = notifier ?: call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
    val rawBody = bodyAsText()
    // The serializer for T comes from appJson's module at the call site, which is why this
    // function is inline with a reified type.
    val envelope = appJson.decodeFromString(
        ApiEnvelope.serializer(appJson.serializersModule.serializer<T>()),
        rawBody,
    )
    when {
        envelope.code in SUCCESS_CODES -> {
            // A success code with null data still fails; for example, code 200 with no data throws
            // ApiBusinessException(200, empty-data message).
            return envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        }
        envelope.code in SESSION_EXPIRED_CODES -> {
            effectiveNotifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        }
        else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }
}

/**
 * 头部只读校验：只验证 `code` 是业务成功码，否则抛出相应异常；
 * 通过时丢弃 `data` 字段，让调用方用 `Unit` 明确表达「我只在乎有没有业务错误，不关心返回了什么」。
 */
internal suspend fun HttpResponse.checkEnvelope(
    notifier: SessionExpiredNotifier? = null,
) {
    val effectiveNotifier = notifier ?: call.request.attributes.getOrNull(SessionExpiredNotifierAttributeKey)
    val rawBody = bodyAsText()
    // Decoding data as JsonElement accepts a payload of any shape, since it is dropped.
    val envelope = appJson.decodeFromString(
        ApiEnvelope.serializer(JsonElement.serializer()),
        rawBody,
    )
    when {
        envelope.code in SUCCESS_CODES -> Unit
        envelope.code in SESSION_EXPIRED_CODES -> {
            effectiveNotifier?.onSessionExpired()
            throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
        }
        else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }
}

/** 以 [appJson] 把整个响应体解码为 [T]（例如先 [checkEnvelope] 再读 `ApiEnvelope<Dto>`）。 */
suspend inline fun <reified T> HttpResponse.bodyAs(): T =
    appJson.decodeFromString(appJson.serializersModule.serializer<T>(), bodyAsText())

/** 信封的 `data`；为空时抛出 [ApiBusinessException]，与 [unwrapEnvelope] 的空数据规则一致。 */
fun <T> ApiEnvelope<T>.data(): T = data ?: throw ApiBusinessException(code, "响应数据为空")
