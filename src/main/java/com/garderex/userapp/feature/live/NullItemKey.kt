/*
 * Item key function that always yields null, leaving lazy items keyed by position.
 */
package com.garderex.userapp.feature.live

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
