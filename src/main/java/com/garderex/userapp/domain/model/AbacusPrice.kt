/*
 * Pairs a sell price with an adjusted price, both as doubles.
 */
package com.garderex.userapp.domain.model

data class AbacusPrice(
    val sellPrice: Double,
    val adjustPrice: Double,
)
