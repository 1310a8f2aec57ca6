/*
 * Adapts a per-review key function to an index-based one; an index outside the list throws.
 */
package com.garderex.userapp.feature.review

import com.garderex.userapp.domain.model.ProductReview

private class ItemKeyAt(
    private val key: (ProductReview) -> Any,
    private val items: List<ProductReview>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
