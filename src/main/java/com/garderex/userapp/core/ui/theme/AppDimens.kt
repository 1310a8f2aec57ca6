/*
 * Dimensions of page chrome that have no spacing or size token of their own.
 */
package com.garderex.userapp.core.ui.theme

import androidx.compose.ui.unit.Dp

object AppDimens {
    val topBarElevation: Dp = AppElevation.none
}
