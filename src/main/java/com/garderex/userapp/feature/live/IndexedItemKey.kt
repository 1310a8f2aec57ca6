/*
 * Turns a per-room key into an index-based key by reading the room at the given position.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.LiveRoom

internal class IndexedItemKey(
    private val key: (LiveRoom) -> Any,
    private val items: List<LiveRoom>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
