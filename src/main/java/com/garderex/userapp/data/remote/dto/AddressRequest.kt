package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

// ==================== 请求 DTOs ====================

@Serializable
data class AddressRequest(
    val recipient: String,
    val phone: String,
    val region: String,
    val detail: String,
    val isDefault: Boolean = false
)
