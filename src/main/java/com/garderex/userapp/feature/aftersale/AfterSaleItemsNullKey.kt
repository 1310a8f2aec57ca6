/*
 * Key function that returns null for every item it is given.
 */
package com.garderex.userapp.feature.aftersale

private object AfterSaleItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
