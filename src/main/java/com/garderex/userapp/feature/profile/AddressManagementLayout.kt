/*
 * Fixed dp sizes for the address management screen, including the card, footer and end-marker
 * heights.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.ui.unit.dp

object AddressManagementLayout {
    val DesignWidth = 390.dp
    val CardHeight = 122.dp
    val FooterHeight = 70.dp
    val EndMarkerHeight = 30.dp
}
