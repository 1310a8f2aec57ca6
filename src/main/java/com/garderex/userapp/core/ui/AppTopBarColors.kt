package com.garderex.userapp.core.ui

import androidx.compose.ui.graphics.Color

/**
 * Color configuration for the app top bar.
 */
data class AppTopBarColors(
    /** Background color of the top bar. */
    val containerColor: Color,
    /** Color of the title text. */
    val titleColor: Color,
    /** Color of the navigation icon. */
    val navigationIconColor: Color,
)
