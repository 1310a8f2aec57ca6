/*
 * Binds one home product to the detail callback, so invoking it opens that product's id.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.domain.model.HomeProduct

private class HomeProductDetailClick(
    private val product: HomeProduct,
    private val onProductDetail: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
                                    onProductDetail(product.id)
                                }
}
