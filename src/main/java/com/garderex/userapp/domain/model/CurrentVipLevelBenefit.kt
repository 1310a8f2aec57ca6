/*
 * Display text for the benefits of the current VIP level.
 */
package com.garderex.userapp.domain.model

/**
 * Both fields hold strings, not numeric values.
 */
data class CurrentVipLevelBenefit(
    val sellBenefit: String,
    val discount: String,
)
