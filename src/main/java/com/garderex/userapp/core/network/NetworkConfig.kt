package com.garderex.userapp.core.network

/**
 * 网络层配置。
 *
 * 超时单位：毫秒（Long）。
 */
data class NetworkConfig(
    val connectTimeoutMs: Long = 10_000,
    val readTimeoutMs: Long = 30_000,
    val idempotentMaxRetries: Int = 2,
)
