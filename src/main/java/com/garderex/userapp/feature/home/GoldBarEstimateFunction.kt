/*
 * Turns the view model's yuan estimate into a per-product string function, recomputed on every
 * call.
 */
package com.garderex.userapp.feature.home

import com.garderex.userapp.domain.model.GoldBarProduct

private class GoldBarEstimateFunction(
    private val viewModel: HomeViewModel,
) : (GoldBarProduct) -> String {
    override fun invoke(product: GoldBarProduct): String {
        return viewModel.goldBarEstimateYuan(product)
    }
}
