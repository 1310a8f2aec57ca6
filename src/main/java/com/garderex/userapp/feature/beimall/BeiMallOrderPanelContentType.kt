/*
 * Looks up items[index] and returns its content type, giving an index-based form of the per-item
 * function.
 */
package com.garderex.userapp.feature.beimall

private class BeiMallOrderPanelContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
