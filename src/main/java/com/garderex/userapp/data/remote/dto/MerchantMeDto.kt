package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商户信息：是否已审核 + 主播权限 */
@Serializable
data class MerchantMeDto(
    val uid: Long = 0L,
    val nickname: String = "",
    @SerialName("can_live") val canLive: Boolean = false,
    @SerialName("merchant_approved") val merchantApproved: Boolean = false,
)
