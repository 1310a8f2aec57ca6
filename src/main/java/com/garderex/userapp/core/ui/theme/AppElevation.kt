/*
 * Ascending elevation steps in dp, from none to overlay, for shadows and tonal layering.
 */
package com.garderex.userapp.core.ui.theme

import androidx.compose.ui.unit.dp

object AppElevation {
    val none = 0.dp
    val subtle = 1.dp
    val low = 2.dp
    val soft = 3.dp
    val medium = 4.dp
    val raised = 6.dp
    val floating = 8.dp
    val high = 12.dp
    val overlay = 16.dp
}
