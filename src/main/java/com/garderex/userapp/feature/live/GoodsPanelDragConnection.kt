/*
 * Lets a downward pull on the goods list drag the whole panel down, then closes it or springs it
 * back when released. dragOffset is the shared distance the panel has moved. Post-scroll grows it
 * only when the list is at its top. Pre-scroll spends upward drags on shrinking it before the list
 * scrolls, and pre-fling settles it.
 */
package com.garderex.userapp.feature.live

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

private class GoodsPanelDragConnection(
    private val dragOffset: MutableState<Float>,
    private val listState: LazyListState,
    private val dragThreshold: Float,
    private val currentOnClose: State<() -> Unit>,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.UserInput || dragOffset.value <= 0f) return Offset.Zero

        val previousOffset = dragOffset.value
        // Clamped at zero, so from offset 30 an upward move of 50 consumes only -30 and leaves -20
        // for the list.
        dragOffset.value = (dragOffset.value + available.y).coerceAtLeast(0f)
        val consumedY = dragOffset.value - previousOffset
        return Offset(0f, consumedY)
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        // Only leftover downward motion at the top of the list starts a drag.
        if (available.y <= 0f || listState.canScrollBackward) return Offset.Zero

        dragOffset.value = dragOffset.value + available.y
        return Offset(0f, available.y)
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (dragOffset.value <= 0f) return Velocity.Zero

        // Close once dragged past the threshold, otherwise animate back to the top.
        if (dragOffset.value >= dragThreshold) {
            currentOnClose.value.invoke()
        } else {
            // Animates from the current offset and mirrors each frame back into dragOffset.
            val animatable = Animatable(dragOffset.value)
            animatable.animateTo(0f, animationSpec = tween(200)) {
                dragOffset.value = value
            }
        }
        // Returning all the velocity stops the list from flinging after the panel settles.
        return available
    }
}
