/*
 * Holds the text and fill colors for one stock status label.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.ui.graphics.Color

internal data class StockStatusColors(
    val foreground: Color,
    val background: Color,
)
