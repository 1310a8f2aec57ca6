/*
 * Builds a lazy-list key for an index by applying the key function to items[index].
 */
package com.garderex.userapp.feature.beimall

private class BeiMallOrderPanelKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
