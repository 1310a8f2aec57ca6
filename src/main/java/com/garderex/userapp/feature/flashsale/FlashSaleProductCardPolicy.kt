/*
 * Two flags: whether a product card shows sales progress and opens detail.
 */
package com.garderex.userapp.feature.flashsale

data class FlashSaleProductCardPolicy(
    val showSalesProgress: Boolean,
    val detailEnabled: Boolean
)
