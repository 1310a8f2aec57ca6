/*
 * Builds each lazy-list item key by passing the index and its item to key.
 */
package com.garderex.userapp.feature.home

internal class MerchantProductListKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
