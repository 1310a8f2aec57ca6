/*
 * Adapts a per-review content-type function to an index-based lookup, reading the review at that
 * list position.
 */
package com.garderex.userapp.feature.review

import com.garderex.userapp.domain.model.ProductReview

private class ItemContentTypeAt(
    private val contentType: (ProductReview) -> Any?,
    private val items: List<ProductReview>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
