/*
 * Holds the sizes ProfileNoteTabs uses, keeping the row height, column height and indicator
 * dimensions consistent.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSpacing

object ProfileNoteTabsLayout {
    /**
     * Serves as the minimum height for both the whole row and each tab column.
     */
    val Height = 55.dp
    val TopPadding = AppSpacing.large
    val LabelHeight = 18.dp
    val LabelIndicatorGap = 3.dp
    val IndicatorWidth = 16.dp
    val IndicatorHeight = 2.dp
    val BottomPadding = AppSpacing.large
}
