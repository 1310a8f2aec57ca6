/*
 * Looks up an item's content type by index by passing items[index] to contentType.
 */
package com.garderex.userapp.feature.customfactory

class FactoryItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
