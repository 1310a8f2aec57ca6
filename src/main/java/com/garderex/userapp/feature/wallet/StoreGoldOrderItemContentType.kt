/*
 * Reads the order at an index and returns whatever content type the supplied function gives it.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.PostalDepositOrder

private class StoreGoldOrderItemContentType(
	private val contentType: (PostalDepositOrder) -> Any?,
	private val items: List<PostalDepositOrder>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
