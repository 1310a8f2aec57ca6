/*
 * Adapts a per-item key function to index lookup; an out-of-range index throws.
 */
package com.garderex.userapp.feature.profile

/** Maps an item index to the key of the item at that position. */
class AddressKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
