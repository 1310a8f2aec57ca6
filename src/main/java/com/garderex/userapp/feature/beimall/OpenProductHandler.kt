/*
 * Wraps the view model as a plain id callback, sending each product id as an open-product event.
 */
package com.garderex.userapp.feature.beimall

internal class OpenProductHandler(
    private val viewModel: BeiMallViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.sendEvent(BeiMallEvent.OpenProduct(id))
    }
}
