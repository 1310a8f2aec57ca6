package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 提交身份验证信息 */
@Serializable
data class IdentityVerificationSubmitDto(
    val uid: Long,
    val idCardFront: String,
    val idCardBack: String,
    val realName: String,
    val cardId: String
)
