/*
 * Maps a tab index to a content type; an index outside items throws IndexOutOfBoundsException.
 */
package com.garderex.userapp.feature.groupbuy

// Content type for tab items: the item is looked up, but no type is assigned.
private class GroupBuyTabTypeFn(private val items: List<Pair<String, String>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
