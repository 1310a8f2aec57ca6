/*
 * Maps a grid index to its item and then to that item's content type, which may be null.
 */
package com.garderex.userapp.feature.mine

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?, private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
