/*
 * Holds three display-ready strings for the current, incoming and after deposit balances.
 */
package com.garderex.userapp.feature.goldbar

data class DepositBalanceSummary(
    val current: String,
    val incoming: String,
    val after: String,
)
