/*
 * The promoter level rules nested in the promoter dashboard payload (PromoterDashboardDto.config):
 * invite counts needed to move up a level, the count below which a senior promoter moves down,
 * and the number of days that count is measured over. Missing keys decode to null and the mapper
 * falls back to its defaults.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PromoterConfigDto(
    val normalUpgradeInviteCount: Int? = null,
    val promoterUpgradeInviteCount: Int? = null,
    val seniorPromoterDowngradeCount: Int? = null,
    val downgradeTimeLimit: Int? = null,
)
