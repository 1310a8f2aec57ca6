/*
 * Bundles the screen density, the window size in pixels and the content width in pixels.
 */
package com.garderex.userapp.core.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

data class AppViewportMetrics(
    val deviceDensity: Density,
    val windowSizePx: IntSize,
    val contentWidthPx: Int,
)
