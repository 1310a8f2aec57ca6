/*
 * Adapts an item-based key function to an index lookup, and out-of-range indices throw.
 */
package com.garderex.userapp.feature.customfactory

class FactoryItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
