/*
 * Returns the key of items[index]; an out-of-range index throws.
 */
package com.garderex.userapp.feature.order

private class MallItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
