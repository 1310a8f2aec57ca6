/*
 * Turns a per-item content-type function into an index-based one by looking the item up in the
 * shared list.
 */
package com.garderex.userapp.feature.aftersale

import com.garderex.userapp.domain.model.ItemAfterSalePreviewItem

private class ItemAfterSaleApplyItemsContentType(
    private val contentType: (ItemAfterSalePreviewItem) -> Any?,
    private val items: List<ItemAfterSalePreviewItem>
) : (Int) -> Any? {
    /**
     * The index must lie within the bounds of items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
