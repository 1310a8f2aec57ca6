/*
 * Click handler that passes one tab's type to the selection callback.
 */
package com.garderex.userapp.feature.order

internal class OrderTypeTabClick(
    private val onSelect: (OrderCenterType) -> Unit,
    private val tab: OrderCenterTabSpec
) : () -> Unit {
    override fun invoke() = onSelect(tab.type)
}
