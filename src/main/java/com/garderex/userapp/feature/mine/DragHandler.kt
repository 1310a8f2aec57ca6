/*
 * Lets the user move a floating panel by long-pressing and then dragging. Each drag step adds the
 * pointer delta to the shared anchorLeftPx and anchorTopPx and passes the result through
 * clampAnchor, together with the panel size, screen bounds, edge padding and expanded state. On
 * release, the final anchor goes to snapToRightEdge, and ignoreTapAfterDrag is raised so the tap
 * handler skips the release tap. dragReady stays true only between drag start and drag end or
 * cancel.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pixel sizes and bounds are plain Floats fixed at construction, so changing them needs a new
 * handler; positions and flags are state objects, so writes here reach every other holder.
 */
private class DragHandler(
    private val haptic: HapticFeedback,
    private val dragReady: MutableState<Boolean>,
    private val maxWidthPx: Float,
    private val triggerPx: Float,
    private val edgePadPx: Float,
    private val dockAnimating: MutableState<Boolean>,
    private val anchorTopPx: MutableFloatState,
    private val panelWidthPx: Float,
    private val panelHeightPx: Float,
    private val maxHeightPx: Float,
    private val bottomEdgePx: Float,
    private val expanded: MutableState<Boolean>,
    private val anchorLeftPx: MutableFloatState,
    private val ignoreTapAfterDrag: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * Dragging starts only after a long press, so a short tap never moves the panel.
     */
    override suspend fun PointerInputScope.invoke() {
        // Each drag step consumes the change so outer handlers do not react too, then clamps from
        // the current anchor plus the delta; for example, left 100 with delta.x 12 is clamped from
        // 112.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                dragReady.value = true
            },
            onDragEnd = {
                dragReady.value = false
                snapToRightEdge(
                    maxWidthPx = maxWidthPx,
                    triggerPx = triggerPx,
                    edgePadPx = edgePadPx,
                    dockAnimating = dockAnimating,
                    anchorTopPx = anchorTopPx,
                    panelWidthPx = panelWidthPx,
                    panelHeightPx = panelHeightPx,
                    maxHeightPx = maxHeightPx,
                    bottomEdgePx = bottomEdgePx,
                    expanded = expanded,
                    anchorLeftPx = anchorLeftPx,
                )
                // Swallow the tap that follows releasing a drag
                ignoreTapAfterDrag.value = true
            },
            onDragCancel = { dragReady.value = false },
            onDrag = { change, delta ->
                change.consume()
                val next = clampAnchor(
                    panelWidthPx = panelWidthPx,
                    triggerPx = triggerPx,
                    panelHeightPx = panelHeightPx,
                    edgePadPx = edgePadPx,
                    maxWidthPx = maxWidthPx,
                    maxHeightPx = maxHeightPx,
                    bottomEdgePx = bottomEdgePx,
                    expanded = expanded,
                    left = anchorLeftPx.floatValue + delta.x,
                    top = anchorTopPx.floatValue + delta.y,
                )
                anchorLeftPx.floatValue = next.first
                anchorTopPx.floatValue = next.second
            },
        )
    }
}
