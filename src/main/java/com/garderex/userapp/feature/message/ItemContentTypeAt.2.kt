/*
 * Wraps an item-to-content-type function so it takes an index and applies contentType to items at
 * that index.
 */
package com.garderex.userapp.feature.message

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
