/*
 * Pairs a numeric delivery option id with the label shown for it.
 */
package com.garderex.userapp.feature.goldbar

data class GoldBarDeliveryOption(
    val id: Int,
    val label: String,
)
