/*
 * Centers a popup in the window and ignores the anchor bounds and layout direction.
 */
package com.garderex.userapp.core.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal object CenteredTipPositionProvider : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // A 1080-wide window with a 400-wide popup gives x = 340. An oversized popup's negative
        // offset is clamped to 0, which pins it to the edge.
        val x = ((windowSize.width - popupContentSize.width) / 2).coerceAtLeast(0)
        val y = ((windowSize.height - popupContentSize.height) / 2).coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
