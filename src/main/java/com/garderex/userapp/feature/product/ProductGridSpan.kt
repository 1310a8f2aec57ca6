/*
 * Adapts a per-product span function to the index-based span callback of a lazy grid, passing the
 * grid's span scope through unchanged.
 */
package com.garderex.userapp.feature.product

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.garderex.userapp.domain.model.Product

// Maps a grid index to the span of the product at that index
class ProductGridSpan(
    private val span: (LazyGridItemSpanScope, Product) -> GridItemSpan,
    private val items: List<Product>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
