/*
 * Content-type function that gives every item the same type, null.
 */
package com.garderex.userapp.feature.groupbuy

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
