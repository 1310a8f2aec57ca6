/*
 * Content-type function that returns null for every item it is given.
 */
package com.garderex.userapp.feature.aftersale

private object AfterSaleItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
