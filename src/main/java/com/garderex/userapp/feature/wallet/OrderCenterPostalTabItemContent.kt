/*
 * Draws one tab of a lazy list by index. The tab shows as selected only when its index equals
 * selectedIndex, and a tap passes that index to onSelect.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garderex.userapp.feature.order.OrderSubTabItem

private class OrderCenterPostalTabItemContent(
	private val items: List<StoreGoldOrderTab>,
	private val selectedIndex: Int,
	private val onSelect: (Int) -> Unit
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val item = items[index]
		// The badge is always passed as an empty string here.
		OrderSubTabItem(
			text = item.name,
			selected = selectedIndex == index,
			badge = "",
			onClick = { onSelect(index) }
		)
	}
}
