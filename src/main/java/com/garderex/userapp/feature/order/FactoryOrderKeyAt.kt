/*
 * Turns a per-item key function into an index lookup: it returns key(items[index]), and an index
 * out of range throws.
 */
package com.garderex.userapp.feature.order

internal class FactoryOrderKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(
        index: Int,
    ): Any = key(items[index])
}
