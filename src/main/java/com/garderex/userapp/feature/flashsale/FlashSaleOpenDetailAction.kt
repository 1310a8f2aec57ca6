/*
 * A click handler bound to one product that sends an OpenDetail event with that product's id to
 * the view model.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.domain.model.FlashSaleProduct

internal class FlashSaleOpenDetailAction(
    private val viewModel: FlashSaleViewModel,
    private val product: FlashSaleProduct
) : () -> Unit {
    override fun invoke() {
        viewModel.sendEvent(FlashSaleEvent.OpenDetail(product.id))
    }
}
