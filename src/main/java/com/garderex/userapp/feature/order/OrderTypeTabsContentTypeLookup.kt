/*
 * Adapts a per-tab content-type function into an index lookup over the tab list.
 */
package com.garderex.userapp.feature.order

internal class OrderTypeTabsContentTypeLookup(
    private val contentType: (OrderCenterTabSpec) -> Any?,
    private val items: List<OrderCenterTabSpec>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
