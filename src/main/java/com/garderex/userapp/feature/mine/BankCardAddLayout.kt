/*
 * Fixed dimensions for the add-bank-card form, measured against a 390 by 844 dp design frame, with
 * page paddings taken from the shared AppSpacing values.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSpacing

object BankCardAddLayout {

    val designWidth = 390.dp
    val designHeight = 844.dp
    val statusBarHeight = 44.dp
    val navigationBarHeight = 44.dp
    val formHorizontalPadding = AppSpacing.pageHorizontal
    val formTopPadding = AppSpacing.pageVertical
    val regularRowHeight = 49.dp
    val labelWidth = 90.dp
    val footerHeight = 70.dp
}
