/*
 * Sends a byte array as a multipart POST to an upload endpoint and turns the JSON reply into an
 * upload result or an exception. Each call builds the form, decodes the body as an envelope
 * wrapping an UploadResultDto, then branches on its code. Success returns the data. A
 * session-expired code first calls the notifier carried on the request, then throws. Any other
 * code throws a business exception whose message has passed through toSafeUserMessage.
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
import com.garderex.userapp.data.remote.dto.UploadResultDto

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers

/**
 * The relative endpoint paths passed to post resolve only against a base URL set on the client.
 */
class UploadApiImpl(private val client: HttpClient) : UploadApi {

    override suspend fun uploadImage(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        pid: Int,
        model: String,
    ): UploadResultDto {
        val response = client.post("user/upload/image") {
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // pid goes as its decimal string, so 42 is sent as "42", in a plain text
                        // field before the file part.
                        append("pid", pid.toString())
                        append("model", model)
                        // The file part is named multipart, and its headers carry the MIME type
                        // and fileName, with fileName placed between the quotes exactly as given.
                        append(
                            "multipart",
                            bytes,
                            Headers.build {
                                append("Content-Type", mimeType)
                                append("Content-Disposition", "filename=\"$fileName\"")
                            },
                        )
                    },
                ),
            )
        }
        // The notifier is attached to the request by the client factory, if any.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        // The whole body is read as text first, so a reply that isn't a valid envelope makes
        // decoding throw instead of reaching the code check.
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(UploadResultDto.serializer()),
            response.bodyAsText(),
        )
        // A success code with null data still throws, carrying that code, so a caller never
        // receives a null result.
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                // The notifier runs before the throw, so session handling starts even if the
                // caller catches the exception, and it is skipped when no notifier was attached.
                notifier?.onSessionExpired()
                throw SessionExpiredException(
                    envelope.code,
                    "登录状态已失效，请重新登录",
                )
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }

    override suspend fun uploadFile(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        pid: Int,
        model: String,
    ): UploadResultDto {
        val response = client.post("user/upload/file") {
            // Only this endpoint overrides the request timeout, and uploadImage keeps the client's
            // default.
            timeout {
                requestTimeoutMillis = VIDEO_UPLOAD_REQUEST_TIMEOUT_MILLIS
            }
            setBody(
                MultiPartFormDataContent(
                    formData {
                        append("pid", pid.toString())
                        append("model", model)
                        append(
                            "multipart",
                            bytes,
                            Headers.build {
                                append("Content-Type", mimeType)
                                append("Content-Disposition", "filename=\"$fileName\"")
                            },
                        )
                    },
                ),
            )
        }
        // The notifier is attached to the request by the client factory, if any.
        val notifier = response.call.request.attributes.getOrNull(sessionExpiredNotifierAttributeKey)
        val envelope = appJson.decodeFromString(
            ApiEnvelope.serializer(UploadResultDto.serializer()),
            response.bodyAsText(),
        )
        return when (envelope.code) {
            in SUCCESS_CODES -> envelope.data ?: throw ApiBusinessException(envelope.code, "响应数据为空")
            in SESSION_EXPIRED_CODES -> {
                notifier?.onSessionExpired()
                throw SessionExpiredException(
                    envelope.code,
                    "登录状态已失效，请重新登录",
                )
            }
            else -> throw ApiBusinessException(envelope.code, envelope.message.toSafeUserMessage())
        }
    }
}
