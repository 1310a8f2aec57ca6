/*
 * Maps an index to the key of the product at that position, via the supplied key function.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.Product

/**
 * 按下标取出商品并交给 key 函数。
 */
class ProductItemKey(
    private val key: (Product) -> Any?,
    private val items: List<Product>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
