/*
 * Shared sizes for the stock records screen; card padding and gap reuse the app-wide spacing
 * values.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing

internal object StockRecordsLayout {
    val TabHeight = 44.dp
    val TopBarContentOffsetY = (-6).dp
    val CardHorizontalPadding = AppSpacing.large
    val CardVerticalGap = AppSpacing.cardGap
}
