/*
 * Wraps a per-item content-type function for callers that pass an index; an invalid index throws
 * from the list access.
 */
package com.garderex.userapp.feature.profile

/** Maps an item index to the content type of the item at that position. */
class AddressContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
