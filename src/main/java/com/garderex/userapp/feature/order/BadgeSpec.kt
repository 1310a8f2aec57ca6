/*
 * Holds a badge's minimum width, height and horizontal padding, in Dp.
 */
package com.garderex.userapp.feature.order

import androidx.compose.ui.unit.Dp

internal data class BadgeSpec(
    val minWidth: Dp,
    val height: Dp,
    val hPadding: Dp
)
