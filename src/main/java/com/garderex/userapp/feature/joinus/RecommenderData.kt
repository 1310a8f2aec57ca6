/*
 * Holds, as one immutable value, what a recommender screen shows: money amounts as ready-made
 * text, invite counts and upgrade progress as integers.
 */
package com.garderex.userapp.feature.joinus

/**
 * Every field has a default, so RecommenderData() is a complete starting state, with progress 0 of
 * 200. Amounts are Strings and must be parsed before any arithmetic. avatarUrl is the only
 * nullable field.
 */
data class RecommenderData(
    val isPromoter: Boolean = true,
    val totalCommission: String = "0",
    val todayIncome: String = "0",
    val yesterdayIncome: String = "0",
    val minWithdraw: String = "1",
    val walletBalance: String = "0",
    val withdrawableBalance: String = "0.00",
    val identity: String = "推荐官",
    val joinedAt: String = "",
    val vipThisMonth: Int = 0,
    val vipTotal: Int = 0,
    val svipThisMonth: Int = 0,
    val svipTotal: Int = 0,
    val progressTitle: String = "升级为高级推荐官还需拉新SVIP",
    val progressCurrent: Int = 0,
    val progressTarget: Int = 200,
    val inviteCode: String = "",
    val nickname: String = "",
    val avatarUrl: String? = null,
    val usageInstructions: String = "复制邀请码分享给好友，好友通过邀请码注册即可获得奖励"
)
