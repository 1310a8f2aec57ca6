/*
 * Binds one gold bar cart item to the increase callback, passing only its id when invoked.
 */
package com.garderex.userapp.feature.cart

import com.garderex.userapp.domain.model.GoldBarCartItem

internal class GoldBarCartIncreaseAction(
    private val onIncrease: (Long) -> Unit,
    private val item: GoldBarCartItem,
) : () -> Unit {
    override fun invoke() {
        onIncrease(item.id)
    }
}
