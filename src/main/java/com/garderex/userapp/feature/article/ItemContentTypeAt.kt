/*
 * Resolves an index to the content type of the item stored there.
 */
package com.garderex.userapp.feature.article

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
