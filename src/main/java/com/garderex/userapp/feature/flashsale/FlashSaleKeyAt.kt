/*
 * Turns a per-item key function into an index lookup; an out-of-range index throws.
 */
package com.garderex.userapp.feature.flashsale

private class FlashSaleKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
