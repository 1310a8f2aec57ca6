/*
 * Renders the tab at a given index as an OrderSubTabItem, reading each pair as (label, key) and
 * marking it selected when that key equals selected.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garderex.userapp.feature.order.OrderSubTabItem

private class GroupBuyTabItemContent(
    private val items: List<Pair<String, String>>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) : @Composable
LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (label, key) = items[index]
        // The click handler is remembered per onSelect and key, so recomposition reuses one
        // instance unless either changes.
        OrderSubTabItem(
            title = label,
            selected = selected == key,
            count = "",
            onClick = remember(onSelect, key) { GroupBuyTabClick(onSelect, key) },
        )
    }
}
