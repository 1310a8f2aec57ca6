package com.garderex.userapp.core.network

import kotlinx.serialization.Serializable

/** 直播 API 响应包络：code==0 为成功，否则为业务错误。 */
@Serializable
data class LiveEnvelope<T>(
    val code: Int,
    val msg: String? = null,
    val data: T? = null,
    val timestamp: Long = 0,
    val request_id: String = "",
)
