/*
 * Turns a per-item key function into an index-based lookup on a fixed list.
 */
package com.garderex.userapp.feature.article

private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
