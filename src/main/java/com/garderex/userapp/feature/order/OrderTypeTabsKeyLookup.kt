/*
 * Adapts a per-tab key function into an index lookup over the tab list.
 */
package com.garderex.userapp.feature.order

internal class OrderTypeTabsKeyLookup(
    private val key: (OrderCenterTabSpec) -> Any,
    private val items: List<OrderCenterTabSpec>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
