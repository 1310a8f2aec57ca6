/*
 * Adapts an item key selector into an index-based lookup over a fixed list.
 */
package com.garderex.userapp.feature.message

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
