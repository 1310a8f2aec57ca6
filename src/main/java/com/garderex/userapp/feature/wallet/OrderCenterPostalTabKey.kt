/*
 * Adapts a per-tab key function into a key lookup by list index.
 */
package com.garderex.userapp.feature.wallet

private class OrderCenterPostalTabKey(
	private val key: (Int, StoreGoldOrderTab) -> Any,
	private val items: List<StoreGoldOrderTab>
) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(index, items[index])
}
