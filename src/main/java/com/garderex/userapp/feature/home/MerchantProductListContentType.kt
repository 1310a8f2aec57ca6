/*
 * Answers the lazy list's content-type query with null for every index of items.
 */
package com.garderex.userapp.feature.home

internal class MerchantProductListContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Rows have no content type; the item is only read.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
