/*
 * One order line pairing a product with its quantity and unit price.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

data class OrderItem(
    val sku: String,
    val name: String,
    val unitPrice: Money,
    val qty: Int,
    val image: String = "",
    val specification: String = "",
    val productId: Long = 0L,
    val pricingMode: ProductPricingMode = ProductPricingMode.WEIGHT,
) {
    /**
     * Recomputed on each read from unit fen times qty, e.g. 250 fen × 3 gives 750 fen.
     */
    val subtotal: Money get() = Money.ofFen(unitPrice.fen * qty)
}
