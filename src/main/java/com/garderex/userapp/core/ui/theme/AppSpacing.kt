/*
 * Named spacing scale for paddings and gaps, running from 0 to 48 dp; the page and card entries
 * reuse steps of the scale such as 12 and 16 dp.
 */
package com.garderex.userapp.core.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AppSpacing {
    val none: Dp = 0.dp
    val hairline: Dp = 1.dp
    val micro: Dp = 2.dp
    val tiny: Dp = 4.dp
    val compact: Dp = 6.dp
    val bottomTabHorizontal: Dp = 10.dp
    val small: Dp = 8.dp
    val medium: Dp = 12.dp
    val large: Dp = 16.dp
    val relaxed: Dp = 20.dp
    val section: Dp = 24.dp
    val spacious: Dp = 32.dp
    val emptyState: Dp = 48.dp
    val pageHorizontal: Dp = 12.dp
    val pageVertical: Dp = 12.dp
    val cardContent: Dp = 16.dp
    val cardGap: Dp = 12.dp
}
