/*
 * Resolves an index to the key of the item at that position.
 */
package com.garderex.userapp.feature.article

private class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
