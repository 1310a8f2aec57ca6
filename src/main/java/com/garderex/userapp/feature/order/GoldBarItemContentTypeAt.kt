/*
 * Returns the content type of items[index] using the given function; an out-of-range index throws.
 */
package com.garderex.userapp.feature.order

private class GoldBarItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
