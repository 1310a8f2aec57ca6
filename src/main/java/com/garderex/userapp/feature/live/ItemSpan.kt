/*
 * Adapts a per-room span function to the index-based form lazy grid items take, passing the span
 * scope together with the room at that index, which must be within items.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.LiveRoom

internal class ItemSpan(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, LiveRoom) ->
    androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<LiveRoom>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) ->
androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(
        p1: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        p2: Int
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(p1, items[p2])
}
