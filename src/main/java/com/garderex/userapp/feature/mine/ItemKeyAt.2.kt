/*
 * Adapts a per-item key function to an index by looking up the item in the list.
 */
package com.garderex.userapp.feature.mine

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
