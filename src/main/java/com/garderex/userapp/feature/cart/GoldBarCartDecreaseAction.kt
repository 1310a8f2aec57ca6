/*
 * Binds one gold bar cart item to the decrease callback, passing only its id when invoked.
 */
package com.garderex.userapp.feature.cart

import com.garderex.userapp.domain.model.GoldBarCartItem

internal class GoldBarCartDecreaseAction(
    private val onDecrease: (Long) -> Unit,
    private val item: GoldBarCartItem,
) : () -> Unit {
    override fun invoke() {
        onDecrease(item.id)
    }
}
