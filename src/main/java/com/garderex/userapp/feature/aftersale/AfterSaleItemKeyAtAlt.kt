/*
 * Returns key applied to the item at the given index of items.
 */
package com.garderex.userapp.feature.aftersale

private class AfterSaleItemKeyAtAlt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
