/*
 * Applies a per-item key function by index; an index out of range throws.
 */
package com.garderex.userapp.feature.cart

private class GoldBarCartKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
