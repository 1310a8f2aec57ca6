/*
 * A shared singleton function that ignores its argument and always returns null.
 */
package com.garderex.userapp.feature.article

object NullGroupItemLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
