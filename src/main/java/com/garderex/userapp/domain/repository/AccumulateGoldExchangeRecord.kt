/*
 * Holds one past reward exchange from exchangeRecords, with weight and time kept as text.
 */
package com.garderex.userapp.domain.repository

data class AccumulateGoldExchangeRecord(
    val id: Int,
    val activityName: String,
    val rewardName: String,
    val requiredWeight: String,
    val exchangeTime: String,
    val statusName: String
)
