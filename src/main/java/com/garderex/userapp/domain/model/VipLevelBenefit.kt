/*
 * Benefits of one VIP level; iconUrl is nullable, benefit values are text.
 */
package com.garderex.userapp.domain.model

data class VipLevelBenefit(
    val level: Int,
    val iconUrl: String?,
    val growthValue: String,
    val buyBenefit: String,
    val sellBenefit: String,
    val discount: String,
)
