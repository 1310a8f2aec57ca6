/*
 * Turns the view model's cart-disabled rule into a per-product predicate for callers that only
 * take functions.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.domain.model.GoldBarProduct

private class GoldBarCartDisabledCheck(
    private val viewModel: HomeViewModel,
) : (GoldBarProduct) -> Boolean {
    override fun invoke(product: GoldBarProduct): Boolean {
        return viewModel.isGoldBarCartDisabled(product)
    }
}
