/*
 * Binds one gold bar product to an add-to-cart callback; invoking it passes the whole product, not
 * its id.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.domain.model.GoldBarProduct

private class GoldBarAddToCartClick(
    private val product: GoldBarProduct,
    private val onAddToCart: (GoldBarProduct) -> Unit,
) : () -> Unit {
    override fun invoke() {
                                    onAddToCart(product)
                                }
}
