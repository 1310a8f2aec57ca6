/*
 * Lets an index-based content-type callback reuse a per-product function, so products of equal
 * type can share item compositions.
 */
package com.garderex.userapp.feature.product

import com.garderex.userapp.domain.model.Product

// Maps a grid index to the content type of the product at that index
class ProductGridContentType(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
