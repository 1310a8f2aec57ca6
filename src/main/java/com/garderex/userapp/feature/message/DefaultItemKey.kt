/*
 * A key function that ignores its item and always returns null.
 */
package com.garderex.userapp.feature.message

private object DefaultItemKey : (Any?) -> Nothing? {
   override fun invoke(item: Any?): Nothing? = null
}
