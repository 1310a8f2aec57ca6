package com.garderex.userapp.domain.model

/**
 * Business-layer withdrawal configuration.
 */
data class WithdrawalConfig(
    val feeRateBps: Long = 0L
)
