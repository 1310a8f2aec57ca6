/*
 * Cart screen inputs: load, refresh or sync the cart, edit lines, and check out selected cart ids.
 */
package com.garderex.userapp.feature.cart

import com.garderex.userapp.core.mvi.UiEvent

sealed interface CartEvent : UiEvent {
	data object LoadCart : CartEvent
	/**
	 * Quantity defaults to one when omitted.
	 */
	data class AddItem(val productId: Long, val quantity: Int = 1) : CartEvent
	data class RemoveItem(val sku: String) : CartEvent
	data class UpdateQuantity(val sku: String, val quantity: Int) : CartEvent
	data object Sync : CartEvent
	data object Refresh : CartEvent
	data class Checkout(val cartIds: List<Long>) : CartEvent
}
