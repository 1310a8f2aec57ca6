/*
 * Maps a list index to the content type of that item, which may be null.
 */
package com.garderex.userapp.feature.message

private class ItemContentTypeIndexAlt(
   private val contentType: (Any?) -> Any?,
   private val items: List<Any?>
) : (Int) -> Any? {
   override fun invoke(index: Int): Any? = contentType(items[index])
}
