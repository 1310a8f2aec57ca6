/*
 * Function object that returns null for any item it is given.
 */
package com.garderex.userapp.feature.message

private object GroupPickerNullKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
