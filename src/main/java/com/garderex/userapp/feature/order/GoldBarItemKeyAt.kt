/*
 * Returns the key of items[index] using the given key function; an out-of-range index throws.
 */
package com.garderex.userapp.feature.order

private class GoldBarItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
