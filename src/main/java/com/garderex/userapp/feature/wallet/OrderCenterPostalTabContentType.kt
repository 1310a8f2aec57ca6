/*
 * Gives every tab index a null content type, after reading that tab.
 */
package com.garderex.userapp.feature.wallet

private class OrderCenterPostalTabContentType(
	private val items: List<StoreGoldOrderTab>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		items[index]
		return null
	}
}
