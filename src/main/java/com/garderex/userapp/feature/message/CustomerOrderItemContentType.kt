/*
 * Applies the content-type selector to the list item at a given index.
 */
package com.garderex.userapp.feature.message

class CustomerOrderItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
