/*
 * Describes one courier choice: its id, name, cash-on-delivery flag, express type and optional
 * quoted price.
 */
package com.garderex.userapp.feature.goldbar

data class CourierOption(
    val id: Int,
    val name: String,
    val cod: Boolean,
    val expressType: Int,
    val price: Double = 0.0,
    val quotedPrice: Double? = null,
)
