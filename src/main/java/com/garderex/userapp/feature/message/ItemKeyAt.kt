/*
 * Adapts a per-item key selector to indexes: index 2 yields key(items[2]).
 */
package com.garderex.userapp.feature.message

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /*
     * Adapts an item key selector into an index-based lookup over a fixed list.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
