/*
 * Maps a row index to a content type via contentType(items[index]); the result may be null.
 */
package com.garderex.userapp.feature.order

internal class GroupBuyingContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
