/*
 * Gives every lazy item a null content type, so all items share one type.
 */
package com.garderex.userapp.feature.mine

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
