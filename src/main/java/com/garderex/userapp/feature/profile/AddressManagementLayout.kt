/*
 * Fixed dp sizes for the address management screen, including the card, footer and end-marker
 * heights.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.ui.unit.dp

object AddressManagementLayout {
    val designWidth = 390.dp
    val cardHeight = 122.dp
    val footerHeight = 70.dp
    val endMarkerHeight = 30.dp
}
