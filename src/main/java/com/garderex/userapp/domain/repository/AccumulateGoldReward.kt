/*
 * Describes one reward. Amounts such as quantity and requiredGrams are held as strings, and
 * canExchange is an Int.
 */
package com.garderex.userapp.domain.repository

data class AccumulateGoldReward(
    val id: Int,
    val name: String,
    val type: Int,
    val quantity: String,
    val unit: String,
    val requiredGrams: String,
    val canExchange: Int,
    val description: String,
    val imageUrl: String
)
