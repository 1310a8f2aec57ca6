/*
 * Decodes a live-API response body as LiveEnvelope and returns its data. It throws
 * LiveBusinessException whenever code isn't LIVE_SUCCESS_CODE or data is absent.
 */
@file:JvmName("LiveEnvelopeKt")

package com.garderex.userapp.core.network

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString

const val LIVE_CHAT_BANNED_CODE = 40301
const val LIVE_SUCCESS_CODE = 0
const val LIVE_UNAUTH_CODE = 401

/** 解析直播包络，code==0 时返回 data，否则抛 [LiveBusinessException]。 */
suspend inline fun <reified T> HttpResponse.unwrapLiveEnvelope(): T {
    val text = bodyAsText()
    val envelope = appJson.decodeFromString<LiveEnvelope<T>>(text)
    if (envelope.code != LIVE_SUCCESS_CODE) {
        throw LiveBusinessException(envelope.code, envelope.msg ?: "直播服务错误")
    }
    // A success code with null data still throws, carrying code 0 and the empty-data message.
    return envelope.data
        ?: throw LiveBusinessException(envelope.code, envelope.msg ?: "响应数据为空")
}
