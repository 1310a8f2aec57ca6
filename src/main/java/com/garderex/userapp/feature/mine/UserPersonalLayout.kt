/*
 * Holds the fixed dp sizes for the profile screen.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing

object UserPersonalLayout {
    val statusBarHeight = 44.dp
    val navigationHeight = 44.dp
    /**
     * This height is derived, not fixed: the 44.dp status bar plus the tab row height from
     * ProfileNoteTabsLayout.
     */
    val pinnedHeaderHeight = statusBarHeight + ProfileNoteTabsLayout.Height
    val actionHeight = 29.dp
    val followButtonWidth = 168.dp
    val messageButtonWidth = 170.dp
    val actionGap = AppSpacing.medium

    val noteGridPadding = AppSpacing.small
    val noteColumnWidth = 183.dp
    val noteColumnGap = AppSpacing.small
}
