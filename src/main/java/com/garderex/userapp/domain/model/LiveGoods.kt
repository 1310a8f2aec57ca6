/*
 * Immutable record linking a room to a product and SKU, with pricing, stock and enum-typed status.
 */
package com.garderex.userapp.domain.model

data class LiveGoods(
    val id: Long,
    val roomId: Long,
    val storeProductId: Long,
    val skuId: Long,
    val source: GoodsSource,
    val title: String,
    val coverImg: String,
    val category: String,
    val price: Double,
    val stock: Int,
    val cost: Double,
    val serviceFee: Double,
    val additionalAmount: Double,
    val gramWeight: Double,
    val status: GoodsStatus,
    val sortOrder: Int,
    val isExplaining: Boolean = false,
    val metalType: Int = 0,
    val pricingMode: ProductPricingMode? = null,
)
