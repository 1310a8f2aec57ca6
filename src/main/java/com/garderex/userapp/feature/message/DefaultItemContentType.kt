/*
 * A content-type function that ignores its item and always returns null.
 */
package com.garderex.userapp.feature.message

private object DefaultItemContentType : (Any?) -> Nothing? {
   override fun invoke(item: Any?): Nothing? = null
}
