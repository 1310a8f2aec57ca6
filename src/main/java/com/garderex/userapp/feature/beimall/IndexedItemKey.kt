/*
 * Adapts a key function over index and item into an index-only lookup; an out-of-range index
 * throws.
 */
package com.garderex.userapp.feature.beimall

private class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
