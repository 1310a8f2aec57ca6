/*
 * Adapts a key function that takes both index and item to index-only lookup; an invalid index
 * throws.
 */
package com.garderex.userapp.feature.profile

/** Maps an index to the key computed from the index and the item at that position. */
class AddressRegionKeyAt(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(index, items[index])
}
