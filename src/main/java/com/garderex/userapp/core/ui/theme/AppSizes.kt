/*
 * Fixed dimensions for icons, progress indicators, input and button heights and the agreement
 * checkbox, which composables read instead of inline dp literals.
 */
package com.garderex.userapp.core.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AppSizes {
    val pageMaxContentWidth: Dp = 600.dp
    val iconSmall: Dp = 16.dp
    val iconMedium: Dp = 20.dp
    val icon: Dp = 24.dp
    val drawerMenuIconWidth: Dp = 20.dp
    val drawerMenuIconHeight: Dp = 16.dp
    val progressSmall: Dp = 16.dp
    val progressMedium: Dp = 20.dp
    val progressButton: Dp = 22.dp
    val progress: Dp = 24.dp
    val inputMinHeight: Dp = 40.dp
    val buttonMinHeight: Dp = 40.dp
    val submitButtonMinHeight: Dp = 46.dp
    val agreementCheckbox: Dp = 16.dp
    val agreementCheckmark: Dp = 8.dp
    /**
     * This is a unitless multiplier rather than a Dp, so it can be a compile-time const.
     */
    const val largeEmptyIllustrationScale = 0.8f
}
