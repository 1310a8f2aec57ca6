/*
 * Deprecated in favour of FlashSaleGroup; holds a flash-sale title, start and end times in
 * milliseconds, and its products.
 */
package com.garderex.userapp.domain.model

@Deprecated("改用 FlashSaleGroup")
data class FlashSaleActivity(
    val id: Long,
    val title: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val products: List<FlashSaleProduct> = emptyList()
)
