/*
 * Adapts a per-item content-type selector to indexes: index 0 yields contentType(items[0]).
 */
package com.garderex.userapp.feature.message

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = { contentType(items[index]) }.let { it() }
}
