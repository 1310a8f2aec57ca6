/*
 * Carries one metal trade record decoded by kotlinx.serialization, with weight, price and amount
 * kept as strings.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a record missing any key still decodes.
 */
@Serializable
data class MetalTradeDto(
    val id: Long = 0,
    val metalType: Int? = null,
    val weight: String? = null,
    val price: String? = null,
    val totalAmount: String? = null,
    val type: Int? = null,
    val createTime: String? = null
)
