/*
 * Fixed dp sizes for the bank-card management screen; the filled-list padding and card gap come
 * from AppSpacing.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing

internal object BankCardManageLayout {
    val DesignWidth: Dp = 390.dp
    val DesignHeight: Dp = 848.dp
    val FilledDesignHeight: Dp = 844.dp
    val StatusBarHeight: Dp = 44.dp
    val NavigationBarHeight: Dp = 44.dp
    /**
     * 44 + 44 + 686 + 74 equals DesignHeight 848; with FilledFooterHeight 70 it equals
     * FilledDesignHeight 844.
     */
    val EmptyAreaHeight: Dp = 686.dp
    val FooterHeight: Dp = 74.dp
    val FilledFooterHeight: Dp = 70.dp
    val FilledHorizontalPadding: Dp = AppSpacing.pageHorizontal
    val FilledListVerticalPadding: Dp = AppSpacing.pageVertical
    val AccountCardHeight: Dp = 64.dp
    val AccountCardSpacing: Dp = AppSpacing.cardGap
    val EmptyImageWidth: Dp = 242.dp
    val EmptyImageHeight: Dp = 351.dp
}
