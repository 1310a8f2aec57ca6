/*
 * Composable grid item content that looks up the product by index and draws a SearchProductCard
 * for it.
 */
package com.garderex.userapp.feature.product

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.Product

// Renders the search result card for the product at the given grid index
class ProductGridItem(
    private val items: List<Product>,
    private val onProductClick: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val product = items[index]
        // A click reports the product's id, not its grid index.
        SearchProductCard(product = product, onClick = { onProductClick(product.id) })
    }
}
