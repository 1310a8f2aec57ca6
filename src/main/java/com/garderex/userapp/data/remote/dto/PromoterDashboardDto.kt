/*
 * Carries the promoter dashboard payload decoded with kotlinx.serialization: earnings and
 * balances, membership counts, invite details and a nested config object, all left unconverted for
 * callers to read.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a key absent from the JSON decodes as null instead of
 * failing. The six money fields go through FlexibleStringOrNullSerializer and stay strings, so
 * callers must parse them before any arithmetic.
 */
@Serializable
data class PromoterDashboardDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalCommission: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val todayIncome: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val yesterdayIncome: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val walletBalance: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val withdrawableBalance: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val minWithdrawAmount: String? = null,
    val vipThisMonth: Int? = null,
    val vipTotal: Int? = null,
    val svipCountThisMonth: Int? = null,
    val svipCountTotal: Int? = null,
    val totalInviteCount: Int? = null,
    val inviteCode: String? = null,
    val usageInstructions: String? = null,
    val promoterLevel: Int? = null,
    val promoterTime: String? = null,
    val config: PromoterConfigDto? = null
)
