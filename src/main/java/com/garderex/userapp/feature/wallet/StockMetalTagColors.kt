/*
 * Groups the three colors of one metal tag: text, fill and dot.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.ui.graphics.Color

internal data class StockMetalTagColors(
    val foreground: Color,
    val background: Color,
    val dot: Color,
)
