package com.garderex.userapp.domain.model

/**
 * 商家数据看板统计
 */
data class MerchantStoreStatistics(
    val sales: Long = 0L,
    val rating: String? = null,
    val fans: Long = 0L,
    val notes: Long = 0L
)
