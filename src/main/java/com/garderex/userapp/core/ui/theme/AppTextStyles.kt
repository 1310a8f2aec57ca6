/*
 * Older names for text styles, each pointing at the AppTypography style that plays the same role.
 */
package com.garderex.userapp.core.ui.theme

import androidx.compose.ui.text.font.FontWeight

object AppTextStyles {
    val sectionTitle = AppTypography.sectionTitle
    val secondaryStrong = AppTypography.hint.copy(fontWeight = FontWeight.Medium)
    val micro = AppTypography.assistLabel
    val microStrong = AppTypography.assistLabel.copy(fontWeight = FontWeight.Medium)
}
