/*
 * Adapts a content-type selector to take list indices by applying it to items[index], so the index
 * must lie within items.
 */
package com.garderex.userapp.feature.message

private class ItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
