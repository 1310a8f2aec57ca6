/*
 * Renders the tab at one index of a lazy row. The tab is marked selected when its type equals the
 * current type, and it shows the badge derived from the counts for that type.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.garderex.userapp.domain.model.OrderCenterBadgeCounts

/** 单个 Tab */
internal class OrderTypeTabsItemContent(
    private val items: List<OrderCenterTabSpec>,
    private val selectedType: OrderCenterType,
    private val badgeCounts: OrderCenterBadgeCounts,
    private val onSelect: (OrderCenterType) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val tab = items[i]
        val selected = tab.type == selectedType
        // The click handler is remembered per callback and tab, so recomposition reuses it; the
        // test tag embeds the type's enum name.
        OrderTypeTabItem(
            label = tab.label,
            active = selected,
            badge = badgeForOrderType(tab.type, badgeCounts),
            onClick = remember(onSelect, tab) { OrderTypeTabClick(onSelect, tab) },
            modifier = Modifier.testTag("order_type_tab_${tab.type.name}")
        )
    }
}
