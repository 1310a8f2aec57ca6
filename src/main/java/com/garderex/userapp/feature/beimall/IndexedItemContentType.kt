/*
 * Yields null for every index, whatever the item; an out-of-range index throws.
 */
package com.garderex.userapp.feature.beimall

private class IndexedItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
