/*
 * Uploads a group avatar through uploadApi, then posts the returned URL to the image/audit
 * endpoint and decodes the response text into an ApiEnvelope directly. A success code returns the
 * uploaded URL only if the audit result matches; session-expiry codes notify a listener before
 * throwing, and every other code throws a business error.
 */
package com.garderex.userapp.core.di

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.ApiEnvelope
import com.garderex.userapp.core.network.SUCCESS_CODES
import com.garderex.userapp.core.network.SESSION_EXPIRED_CODES
import com.garderex.userapp.core.network.SessionExpiredException
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.core.network.sessionExpiredNotifierAttributeKey
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.data.remote.dto.ImageAuditRequest
import com.garderex.userapp.data.remote.dto.ImageAuditResultDto

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** 群头像审核：先走通用图片上传接口，再提交到群头像审核接口。 */
suspend fun SharedModule.auditGroupAvatar(bytes: ByteArray, fileName: String, mimeType: String): String {
    val uploaded = uploadApi.uploadImage(bytes, fileName, mimeType, 5, "book")
    val url = uploaded.url
    val response = httpClient.post("image/audit") {
        contentType(ContentType.Application.Json)
        setBody(ImageAuditRequest(imageUrl = url, scene = "group-avatar"))
    }
    // The notifier is optional; when the request carries none, an expired session only throws.
    val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
    val text = response.bodyAsText()
    val envelope = appJson.decodeFromString(ApiEnvelope.serializer(ImageAuditResultDto.serializer()), text)
    val code = envelope.code
    if (code in SUCCESS_CODES) {
        val result = envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
        // Failing this check throws IllegalStateException rather than ApiBusinessException, e.g.
        // for status REJECT or a result from another scene.
        check(result.scene == "group-avatar" && result.status == "PASS") { "群头像审核未通过，请重新上传" }
        return url
    }
    // Codes outside both sets surface the server message only after toSafeUserMessage.
    if (code !in SESSION_EXPIRED_CODES) {
        throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
    }
    // 会话失效：先通知监听方，再抛出异常
    notifier?.onSessionExpired()
    throw SessionExpiredException(envelope.code, "登录状态已失效，请重新登录")
}
