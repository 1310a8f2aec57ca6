/*
 * Converts a crop box measured in pixels into source units for a vector viewport, with one unit of
 * margin on each side.
 */
package com.garderex.userapp.core.ui

internal data class StatusIllustrationLayout(
    val sourceWidth: Int,
    val sourceHeight: Int,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    // Cropped area in source units, with one unit of margin on each side.
    val viewportWidth: Float
        get() = (right - left).toFloat() * sourceWidth / pixelWidth + 2f

    val viewportHeight: Float
        get() = (bottom - top).toFloat() * sourceHeight / pixelHeight + 2f

    /**
     * Example: source width 100, pixel width 200, left 20, right 120 gives viewportWidth 52 and
     * offsetX −9.
     */
    val offsetX: Float
        get() = 1f - left.toFloat() * sourceWidth / pixelWidth

    val offsetY: Float
        get() = 1f - top.toFloat() * sourceHeight / pixelHeight
}
