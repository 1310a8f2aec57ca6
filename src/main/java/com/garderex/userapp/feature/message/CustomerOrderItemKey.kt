/*
 * Applies the key selector to the list item at a given index.
 */
package com.garderex.userapp.feature.message

class CustomerOrderItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
