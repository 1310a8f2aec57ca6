/*
 * Binds one gold bar cart item to the select toggle callback, passing only its id when invoked.
 */
package com.garderex.userapp.feature.cart

import com.garderex.userapp.domain.model.GoldBarCartItem

internal class GoldBarCartToggleAction(
    private val onToggleSelect: (Long) -> Unit,
    private val item: GoldBarCartItem,
) : () -> Unit {
    override fun invoke() {
        onToggleSelect(item.id)
    }
}
