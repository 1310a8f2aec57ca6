package com.garderex.userapp.domain.model

/**
 * 商家店铺信息
 */
data class MerchantStoreInfo(
    val id: Long,
    val name: String,
    val logoUrl: String,
    val description: String,
    val phone: String,
    val userId: Long? = null,
    val statistics: MerchantStoreStatistics? = null
)
