/*
 * Immutable record of one entry: status flag, purchase and sell prices, weight, totals, estimates,
 * and creation time as text.
 */
package com.garderex.userapp.domain.model

data class AbacusRecord(
    val id: Long,
    val status: Boolean,
    val purchasePrice: Double,
    val sellPrice: Double,
    val weight: Double,
    val purchaseTotalPrice: Double,
    val estimatedValue: Double,
    val estimatedRevenue: Double,
    val createTime: String,
)
