/*
 * Adapts a per-item content-type function to index lookups; an index outside items throws rather
 * than returning null.
 */
package com.garderex.userapp.feature.aftersale

// Maps a lazy-list index to the content type of the item at that index.
private class AfterSaleItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
