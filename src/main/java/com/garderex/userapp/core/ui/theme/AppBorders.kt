/*
 * Stroke widths for borders, dividers and progress indicators; Dp.Hairline always draws one
 * physical pixel, while hairline scales with density.
 */
package com.garderex.userapp.core.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AppBorders {
    val physicalPixel = Dp.Hairline
    val hairline = 0.5.dp
    val standard = 1.dp
    val divider = 1.dp
    val emphasis = 1.5.dp
    val strong = 2.dp
    val progress = 2.dp
    val progressThin = 1.5.dp
}
