package com.garderex.userapp.core.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Vertical platform safe-area insets reported by the host UI.
 */
data class AppHostSafeAreaInsets(
    val top: Dp = 0.dp,
    val bottom: Dp = 0.dp,
)
