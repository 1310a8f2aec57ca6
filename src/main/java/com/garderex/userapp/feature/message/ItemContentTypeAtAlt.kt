/*
 * Adapts a per-item content-type selector to indexes: index 3 yields contentType(items[3]).
 */
package com.garderex.userapp.feature.message

class ItemContentTypeAtAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = { contentType(items[index]) }.let { it() }
}
