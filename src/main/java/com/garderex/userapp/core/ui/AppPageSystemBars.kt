/*
 * Per-page system bar settings: bar colors, minimum bar heights and whether each bar's inset is
 * included, defaulting to white bars with no minimum height.
 */
package com.garderex.userapp.core.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class AppPageSystemBars(
    val statusBarColor: Color = Color.White,
    val navigationBarColor: Color = Color.White,
    val minStatusBarHeight: Dp = 0.dp,
    val minNavigationBarHeight: Dp = 0.dp,
    val includeStatusBar: Boolean = true,
    val includeNavigationBar: Boolean = true
)
