package com.garderex.userapp.feature.lockprice

/**
 * Adapts a per-item key function to an index lookup on items[index]; an out-of-range index throws.
 */
private class LockOrderItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
