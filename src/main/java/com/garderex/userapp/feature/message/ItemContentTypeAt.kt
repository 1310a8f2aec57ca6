/*
 * Adapts a per-item content-type selector to indexes: index 0 yields contentType(items[0]).
 */
package com.garderex.userapp.feature.message

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /*
     * Wraps an item-to-content-type function so it takes an index and applies contentType to items at
     * that index.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
