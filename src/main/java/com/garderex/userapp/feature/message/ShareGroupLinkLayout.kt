/*
 * Fixed sizes for the share group link layout's QR card, QR graphic, action card, link field and
 * buttons.
 */
package com.garderex.userapp.feature.message

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ShareGroupLinkLayout {
    val QrCardWidth: Dp = 358.dp
    val QrCardHeight: Dp = 381.dp
    val QrGraphicSize: Dp = 192.dp
    val ActionCardWidth: Dp = 358.dp
    val ActionCardHeight: Dp = 233.dp
    val LinkFieldHeight: Dp = 46.dp
    val PrimaryButtonHeight: Dp = 44.dp
    val SecondaryButtonHeight: Dp = 44.dp
}
