/*
 * Lets index-based grid callbacks reuse a per-product key function by looking the product up in
 * items.
 */
package com.garderex.userapp.feature.product

import com.garderex.userapp.domain.model.Product

// Maps a grid index to the key of the product at that index
class ProductGridKey(
    private val key: (Product) -> Any?,
    private val items: List<Product>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
