/*
 * Binds one gold bar product to a click callback, so invoking it reports that product's id.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.domain.model.GoldBarProduct

private class GoldBarProductClick(
    private val product: GoldBarProduct,
    private val onProductClick: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
                                    onProductClick(product.id)
                                }
}
