/*
 * Renders one gold bar card for a lazy list index. It looks up the product in items and wires the
 * price estimate, the cart-disabled check and the click and add-to-cart callbacks. The click
 * lambdas capture that product, so they act on the card that was tapped.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.GoldBarProduct

private class GoldBarItemContent(
    private val items: List<GoldBarProduct>,
    private val estimate: (GoldBarProduct) -> String,
    private val onProductClick: (Long) -> Unit,
    private val state: HomeState,
    private val isCartDisabled: (GoldBarProduct) -> Boolean,
    private val onAddToCart: (GoldBarProduct) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(p1: Int) {
        // An index outside items throws here, so the list's item count must match items.
        val product = items[p1]
                            // Only the card whose id equals state's addingGoldBarCartId shows the
                            // adding state; every other card renders as idle.
                            GoldBarItem(
                                product = product,
                                estimateYuan = estimate(product),
                                onClick = { onProductClick(product.id) },
                                adding = state.addingGoldBarCartId == product.id,
                                cartDisabled = isCartDisabled(product),
                                onAddToCart = { onAddToCart(product) },
                            )
                        }
}
