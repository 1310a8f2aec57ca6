package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

// ==================== 协议 DTO ====================

@Serializable
data class AgreementDto(
    val id: Int? = null,
    val content: String? = null,
    val name: String? = null,
    val code: String? = null
)
