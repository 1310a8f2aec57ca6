/*
 * Applies a per-item content type function to the list element at the given index.
 */
package com.garderex.userapp.feature.cart

private class GoldBarCartContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
