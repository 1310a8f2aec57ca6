/*
 * Draws one row of a lazy after-sale item list. It takes the item at the given index and reads its
 * quantity from the shared map keyed by orderInfoId, showing 0 when there is no entry. Card edits
 * write back into that map, and previewState must already hold a preview.
 */
package com.garderex.userapp.feature.aftersale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.garderex.userapp.domain.model.ItemAfterSalePreview
import com.garderex.userapp.domain.model.ItemAfterSalePreviewItem

private class ItemAfterSaleApplyItemContent(
    private val items: List<ItemAfterSalePreviewItem>,
    private val quantities: SnapshotStateMap<Long, Int>,
    private val previewState: MutableState<ItemAfterSalePreview?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The lambda is remembered per item, so it is rebuilt only when this row's item changes.
        val onQuantityChange: (Int) -> Unit = remember(item) { { quantities[item.orderInfoId] = it } }
        ItemApplyProductCard(
            orderNo = previewState.value!!.orderNo,
            item = item,
            quantity = quantities[item.orderInfoId] ?: 0,
            canApply = previewState.value!!.canApply,
            onQuantityChange = onQuantityChange
        )
    }
}
