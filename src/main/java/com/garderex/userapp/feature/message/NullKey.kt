/*
 * A stateless singleton, so one instance serves every list.
 */
package com.garderex.userapp.feature.message

// Default lazy-list selector that yields no value.
object NullKey : (Any?) -> Nothing? {
    /**
     * Returns null for any input, including null.
     */
    override fun invoke(value: Any?): Nothing? = null
}
