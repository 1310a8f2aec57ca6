/*
 * Plain data holder for one gold balance entry; id defaults to 0.
 */
package com.garderex.userapp.domain.model

data class GoldBalanceDetail(
    val id: Long = 0,
    val type: Int,
    val userEstimatedWeight: Double,
    val discountedWeight: Double,
    val purity: Double,
)
