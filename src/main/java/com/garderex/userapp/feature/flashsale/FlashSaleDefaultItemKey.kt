/*
 * Item-key function that returns null for every item, whatever it is.
 */
package com.garderex.userapp.feature.flashsale

internal object FlashSaleDefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
