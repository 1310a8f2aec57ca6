/*
 * A function object that ignores its argument and always returns null.
 */
package com.garderex.userapp.feature.message

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
