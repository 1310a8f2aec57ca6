/*
 * Turns an order key function into a key lookup by list index, reading the order at that index.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.PostalDepositOrder

private class StoreGoldOrderItemKey(
	private val key: (PostalDepositOrder) -> Any,
	private val items: List<PostalDepositOrder>
) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(items[index])
}
