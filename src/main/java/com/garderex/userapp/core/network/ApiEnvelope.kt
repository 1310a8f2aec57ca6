package com.garderex.userapp.core.network

import kotlinx.serialization.Serializable

/**
 * 业务接口统一响应壳：`{ "code": 0, "message": null, "data": {...} }`。
 */
@Serializable
data class ApiEnvelope<T>(
    val code: Int,
    val message: String? = null,
    val data: T? = null,
)
