/*
 * Turns a per-item content-type function into an index lookup that returns
 * contentType(items[index]), which may be null.
 */
package com.garderex.userapp.feature.order

internal class FactoryOrderContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
