/*
 * Adapts a per-item key function to the index-based form that a lazy list asks for.
 */
package com.garderex.userapp.feature.aftersale

// Maps a lazy-list index to the key of the item at that index.
private class AfterSaleItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
