/*
 * One ranked user's identity, display fields and level; experience defaults to zero.
 */
package com.garderex.userapp.feature.ranking

data class RankingUser(
    val uid: Long,
    val nickname: String,
    val avatar: String,
    val level: Int,
    val experience: Long = 0L
)
