package com.garderex.userapp.domain.model

/**
 * 代购中心-我的详情页聚合数据。
 */
data class DaigouDetail(
    val totalCommission: String = "0",
    val todayIncome: String = "0",
    val yesterdayIncome: String = "0",
    val monthlyOrders: Int = 0,
    val monthlyAmount: String = "0",
    val totalOrders: Int = 0,
    val totalAmount: String = "0",
    val ratingCount: Int = 0,
    val averageRating: Double = 0.0,
    val depositPaidAmount: String = "0",
    val guaranteeAmount: String = "0",
    val depositProgressPercent: Int = 0
)
