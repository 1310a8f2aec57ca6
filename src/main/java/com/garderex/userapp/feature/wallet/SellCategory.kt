/*
 * Describes one sellable category by key, display title and metal type.
 */
package com.garderex.userapp.feature.wallet

internal data class SellCategory(
    val key: String,
    val title: String,
    val metalType: Int
)
