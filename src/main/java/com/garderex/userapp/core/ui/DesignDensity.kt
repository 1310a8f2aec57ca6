/*
 * Supplies a Density with a chosen scale and a fontScale fixed at 1, so sp values ignore the
 * system font size.
 */
package com.garderex.userapp.core.ui

import androidx.compose.ui.unit.Density

internal class DesignDensity(
    override val density: Float,
    val deviceDensity: Density
) : Density {
    override val fontScale: Float = 1f
}
