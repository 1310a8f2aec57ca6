/*
 * Fixed dp measurements for the image source bottom sheet, sized against a 390dp-wide design.
 */
package com.garderex.userapp.core.ui

import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSpacing

object AppImageSourceSheetLayout {
    val DesignWidth = 390.dp
    val SheetHeight = 269.dp
    val TopPadding = AppSpacing.relaxed
    /**
     * Equals TitleHeight plus two OptionHeight rows: 44 + 2 × 54 = 152.
     */
    val OptionsHeight = 152.dp
    val TitleHeight = 44.dp
    val OptionHeight = 54.dp
    val SectionSpacing = AppSpacing.medium
    val CancelHeight = 51.dp
    val BottomPadding = 34.dp
}
