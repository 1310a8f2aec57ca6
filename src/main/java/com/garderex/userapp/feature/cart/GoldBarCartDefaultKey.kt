/*
 * A key function that returns null for every item, so no key is supplied.
 */
package com.garderex.userapp.feature.cart

private object GoldBarCartDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
