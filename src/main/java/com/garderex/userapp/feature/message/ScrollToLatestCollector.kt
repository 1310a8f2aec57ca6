/*
 * Collects emitted values and jumps the list to latestIndex when the value is positive.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

private class ScrollToLatestCollector(
    private val listState: LazyListState,
    private val latestIndex: Int,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) {
            // This stops scrollToItem from targeting an item the list does not yet hold;
            // latestIndex 5 needs at least 6 items.
            if (listState.layoutInfo.totalItemsCount > latestIndex) {
                listState.scrollToItem(latestIndex)
            }
        }
    }
}
