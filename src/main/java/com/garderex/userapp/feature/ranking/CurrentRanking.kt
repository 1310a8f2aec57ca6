/*
 * Pairs a user with an optional rank, top-ten gap, and hint.
 */
package com.garderex.userapp.feature.ranking

data class CurrentRanking(
    val rank: Int?,
    val user: RankingUser,
    val distanceToTopTen: Long?,
    val hint: String? = null
)
