/*
 * Fixed dp sizes for the address form layout, kept in one object.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.ui.unit.dp

object AddressFormLayout {
    val DesignWidth = 390.dp
    val ContentHeight = 366.dp
    val FormCardHeight = 288.dp
    val DefaultCardHeight = 54.dp
    val FooterHeight = 70.dp
}
