/*
 * Wraps an item-to-key function so it takes an index and applies key to items at that index.
 */
package com.garderex.userapp.feature.message

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
