/*
 * Turns a per-item key function into an index-based one by looking the item up in the list.
 */
package com.garderex.userapp.feature.aftersale

import com.garderex.userapp.domain.model.ItemAfterSalePreviewItem

private class ItemAfterSaleApplyItemsKey(
    private val key: (ItemAfterSalePreviewItem) -> Any,
    private val items: List<ItemAfterSalePreviewItem>
) : (Int) -> Any {
    /**
     * The index must lie within the bounds of items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
