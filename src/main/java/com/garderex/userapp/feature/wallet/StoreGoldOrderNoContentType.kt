/*
 * A shared content-type function that returns null for any item.
 */
package com.garderex.userapp.feature.wallet

private object StoreGoldOrderNoContentType : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? = null
}
