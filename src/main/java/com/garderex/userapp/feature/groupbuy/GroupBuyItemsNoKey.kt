/*
 * Returns null for every item, so all items get one shared content type.
 */
package com.garderex.userapp.feature.groupbuy

// Default content type for list items: always null.
object GroupBuyItemsNoKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
