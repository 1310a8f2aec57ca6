/*
 * Small rounded label; its tone picks the colours: Primary for the selected or highlighted item,
 * Muted for the rest.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

enum class AppChipTone { Primary, Muted }

@Composable
fun AppChip(chipLabel: String, chipTone: AppChipTone, modifier: Modifier = Modifier) {
    val primary = chipTone == AppChipTone.Primary
    Text(
        text = chipLabel,
        style = AppTypography.assistLabel,
        color = if (primary) AppColors.textPrimary else AppColors.textSecondary,
        maxLines = 1,
        modifier = modifier
            .background(if (primary) AppColors.actionGold else AppColors.surfaceMuted, AppShapes.tag)
            .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.micro),
    )
}
