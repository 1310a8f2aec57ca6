/*
 * Maps an index to the content type of the product at that position, as computed by the supplied
 * function.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.domain.model.Product

/**
 * 按下标取出商品并交给 contentType 函数。
 */
class ProductItemContentType(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
