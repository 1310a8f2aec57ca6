/*
 * A singleton function returning null for any argument, including null.
 */
package com.garderex.userapp.feature.article

object NullProductLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
