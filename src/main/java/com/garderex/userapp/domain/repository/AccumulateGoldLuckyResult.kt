/*
 * Result of one luckyDraw call: the drawn reward's id and name, plus a message.
 */
package com.garderex.userapp.domain.repository

data class AccumulateGoldLuckyResult(
    val rewardId: Int,
    val rewardName: String,
    val message: String
)
