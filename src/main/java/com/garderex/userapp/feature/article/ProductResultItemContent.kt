/*
 * Emits one grid cell per product, pairing each SearchProductCard with a remembered click action
 * wired to send.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.Product

// One product card per search result in the grid.
internal fun LazyGridScope.productResultItems(
    products: List<Product>,
    send: (ArticleSearchEvent) -> Unit,
) {
    items(products) { product ->
        val onClick = remember(send, product) {
            ProductClickAction(send, product)
        }
        SearchProductCard(product, onClick)
    }
}
