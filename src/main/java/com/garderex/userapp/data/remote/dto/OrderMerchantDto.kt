package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 订单中的商家信息 */
@Serializable
data class OrderMerchantDto(
    val id: Long = 0L,
    val merchantName: String? = null,
    val merchantLogo: String? = null,
)
