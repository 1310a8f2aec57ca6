/*
 * Holds one mall product's display data, with prices and text kept as strings.
 */
package com.garderex.userapp.domain.model

data class BeiMallProduct(
    val id: Long,
    val name: String,
    val imageUrl: String,
    val description: String,
    val beibiPrice: String,
    val stock: Int?,
    val categoryId: Long?,
    val sales: Int,
    val freightText: String,
    val sliderImages: List<String>,
    val detailContent: String,
    val attrValueId: Long,
) {
    /**
     * A null stock counts as in stock: null becomes 1, which is above 0, so only a known stock of
     * 0 or below reads as sold out.
     */
    val isSoldOut: Boolean get() = (stock ?: 1) <= 0
}
