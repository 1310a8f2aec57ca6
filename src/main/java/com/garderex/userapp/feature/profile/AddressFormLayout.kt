/*
 * Fixed dp sizes for the address form layout, kept in one object.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.ui.unit.dp

object AddressFormLayout {
    val designWidth = 390.dp
    val contentHeight = 366.dp
    val formCardHeight = 288.dp
    val defaultCardHeight = 54.dp
    val footerHeight = 70.dp
}
