/*
 * Key selector that ignores its item and always returns null.
 */
package com.garderex.userapp.feature.message

private object DefaultItemKey : (Any?) -> Any? {

    override fun invoke(it: Any?): Any? {
        return null
    }
}
