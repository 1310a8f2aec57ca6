/*
 * Turns a per-item key function into an index-based one by looking up the order at that index.
 */
package com.garderex.userapp.feature.autosell

internal class AutoSellItemKey(
    private val key: (Any?) -> Any,
    private val items: List<com.garderex.userapp.domain.model.AutomatedOrder>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
