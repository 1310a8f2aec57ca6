package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * 实名认证dto
 */

@Serializable
data class IdentityVerificationRecordDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val id: Long?=null,
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val uid: Long?=null,
    val realName: String?=null,
    val cardId: String?=null,
    val idCardFront: String? = null,//身份证正面
    val idCardBack: String? = null,//身份证反面
    val status: Int?=null,
    val approveMsg: String?=null,
)
