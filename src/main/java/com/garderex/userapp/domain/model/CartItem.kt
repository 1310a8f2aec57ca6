/*
 * A cart line holding the price, stock and merchant details needed to price and group it.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

data class CartItem(
    val sku: String,
    val productId: Long,
    val name: String,
    val imageUrl: String,
    val unitPrice: Money,
    val quantity: Int,
    val stock: Int = 0,
    val available: Boolean = true,
    val specification: String = "",
    /** 0 = 平台直营。 */
    val merchantId: Long = 0L,
    val merchantName: String = "平台直营",
    val merchantLogo: String = "",
    val pricingMode: ProductPricingMode = ProductPricingMode.WEIGHT,
) {
    /**
     * This is recomputed on every read through the clamp, so unitPrice 250 fen with quantity 0
     * yields 250 fen.
     */
    val subtotal: Money get() = subtotal(unitPrice, quantity)
}
