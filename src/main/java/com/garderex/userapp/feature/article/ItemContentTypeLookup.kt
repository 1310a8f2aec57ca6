/*
 * Turns an index into its item's content type through the supplied function.
 */
package com.garderex.userapp.feature.article

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
