/*
 * Renders one item after-sale record row by index and gives its card a remembered click action.
 */
package com.garderex.userapp.feature.aftersale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.ItemAfterSaleRecord

internal fun interface AfterSaleListItemContent {
    @Composable
    fun LazyItemScope.Item(index: Int)
}

private class AfterSaleItemRecordItemContent(
    private val items: List<ItemAfterSaleRecord>,
    private val onOpenItemAfterSale: (Long) -> Unit,
) : AfterSaleListItemContent {
    @Composable
    override fun LazyItemScope.Item(index: Int) {
        val record = items[index]
        // Keyed on both the callback and the record, so the action is rebuilt only when either
        // changes and stays the same object otherwise.
        val openDetail = remember(onOpenItemAfterSale, record) {
            OpenItemAfterSaleAction(onOpenItemAfterSale, record)
        }
        ItemAfterSaleCard(record, openDetail)
    }
}
