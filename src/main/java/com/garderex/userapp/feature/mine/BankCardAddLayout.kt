/*
 * Fixed dimensions for the add-bank-card form, measured against a 390 by 844 dp design frame, with
 * page paddings taken from the shared AppSpacing values.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSpacing

object BankCardAddLayout {

    val DesignWidth = 390.dp
    val DesignHeight = 844.dp
    val StatusBarHeight = 44.dp
    val NavigationBarHeight = 44.dp
    val FormHorizontalPadding = AppSpacing.pageHorizontal
    val FormTopPadding = AppSpacing.pageVertical
    val RegularRowHeight = 49.dp
    val LabelWidth = 90.dp
    val FooterHeight = 70.dp
}
