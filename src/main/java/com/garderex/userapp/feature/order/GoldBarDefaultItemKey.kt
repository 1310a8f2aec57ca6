/*
 * A key function that returns null for every item, whatever it is.
 */
package com.garderex.userapp.feature.order

private object GoldBarDefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
