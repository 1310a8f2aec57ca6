/*
 * Holds an accumulate-gold activity's availability, string weights and reward lists; optional
 * fields default to empty or zero.
 */
package com.garderex.userapp.domain.repository

data class AccumulateGoldActivity(
    val available: Boolean,
    val singleWeight: String,
    val totalWeight: String,
    val name: String = "",
    val description: String = "",
    val rewards: List<AccumulateGoldReward> = emptyList(),
    val luckyRewards: List<AccumulateGoldReward> = emptyList(),
    val luckyDrawRemaining: Int = 0
)
