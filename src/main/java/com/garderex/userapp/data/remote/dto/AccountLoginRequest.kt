package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

// ===== 认证 =====

@Serializable
data class AccountLoginRequest(
    val account: String,
    val password: String,
    val platformType: String = "app",
    val spread: String? = null,
)
