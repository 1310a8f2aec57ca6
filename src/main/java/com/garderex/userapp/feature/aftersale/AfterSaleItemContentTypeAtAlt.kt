/*
 * Returns contentType applied to the item at the given index of items; the result may be null.
 */
package com.garderex.userapp.feature.aftersale

private class AfterSaleItemContentTypeAtAlt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
