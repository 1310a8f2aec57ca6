/*
 * Adapts a per-item key selector to indexes: index 1 yields key(items[1]).
 */
package com.garderex.userapp.feature.message

class ItemKeyAtAlt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * items[index] throws when index is out of range.
     */
    override fun invoke(index: Int): Any? = { key(items[index]) }.let { it() }
}
