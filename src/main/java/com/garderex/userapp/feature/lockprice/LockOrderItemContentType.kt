package com.garderex.userapp.feature.lockprice

/**
 * Does the same index-to-item lookup as LockOrderItemKey, but passes items[index] to a
 * content-type function.
 */
private class LockOrderItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(items[index])
    }
}
