/*
 * Maps a row index to a content type by applying contentType to items[index]; the result may be
 * null.
 */
package com.garderex.userapp.feature.order

internal class FlashSaleContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
