/*
 * Two drop shadows for the bottom publish element. One is a faint, dark ambient shadow, and the
 * other is a larger, half-transparent gold glow set further down.
 */
package com.garderex.userapp.core.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

object AppShadows {
    val bottomPublishAmbient = Shadow(
        radius = 6.dp,
        color = Color(0x18000000),
        offset = DpOffset(0.dp, 2.dp)
    )

    val bottomPublishGold = Shadow(
        radius = 12.dp,
        color = Color(0x80FFD032),
        offset = DpOffset(0.dp, 4.dp)
    )
}
