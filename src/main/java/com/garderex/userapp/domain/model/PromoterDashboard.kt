package com.garderex.userapp.domain.model

/** 推广中心首页数据 */
data class PromoterDashboard(
    val totalCommission: String = "0",
    val todayIncome: String = "0",
    val yesterdayIncome: String = "0",
    val walletBalance: String = "0",
    val withdrawableBalance: String = "0",
    val minWithdrawAmount: String = "0",
    val vipThisMonth: Int = 0,
    val vipTotal: Int = 0,
    val svipCountThisMonth: Int = 0,
    val svipCountTotal: Int = 0,
    val totalInviteCount: Int = 0,
    val inviteCode: String = "",
    val usageInstructions: String = "",
    val promoterLevel: Int = 0,
    val promoterTime: String = "",
    // 升级配置
    val normalUpgradeInviteCount: Int = 50,
    val promoterUpgradeInviteCount: Int = 200,
    val seniorPromoterDowngradeCount: Int = 200,
    val downgradeTimeLimit: Int = 90
)
