/*
 * Ignores its argument and always yields null, whatever the item.
 */
package com.garderex.userapp.feature.goldbarlist

/** 默认的 contentType:任何条目都返回 null。 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
