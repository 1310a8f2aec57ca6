/*
 * Fixed dp sizes for the bank-card management screen; the filled-list padding and card gap come
 * from AppSpacing.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing

internal object BankCardManageLayout {
    val designWidth: Dp = 390.dp
    val designHeight: Dp = 848.dp
    val filledDesignHeight: Dp = 844.dp
    val statusBarHeight: Dp = 44.dp
    val navigationBarHeight: Dp = 44.dp
    /**
     * 44 + 44 + 686 + 74 equals designHeight 848; with filledFooterHeight 70 it equals
     * filledDesignHeight 844.
     */
    val emptyAreaHeight: Dp = 686.dp
    val footerHeight: Dp = 74.dp
    val filledFooterHeight: Dp = 70.dp
    val filledHorizontalPadding: Dp = AppSpacing.pageHorizontal
    val filledListVerticalPadding: Dp = AppSpacing.pageVertical
    val accountCardHeight: Dp = 64.dp
    val accountCardSpacing: Dp = AppSpacing.cardGap
    val emptyImageWidth: Dp = 242.dp
    val emptyImageHeight: Dp = 351.dp
    val addIconSize: Dp = 64.dp
    val addIcon: Dp = 32.dp
}
