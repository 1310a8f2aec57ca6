/*
 * Sets the size, spacing, shape, colors and text styles of a dialog, mostly by pointing at the
 * shared theme tokens so that dialogs match the rest of the app. Only the width and the icon
 * container size are literal values.
 */
package com.garderex.userapp.core.ui.theme

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AppDialogStyles {
    val width: Dp = 300.dp
    val shape = AppShapes.dialog
    val background = AppColors.surface
    val contentPadding = AppSpacing.large
    val contentGap = AppSpacing.large
    val buttonGap = AppSpacing.medium

    val buttonShape = AppShapes.pill
    val buttonMinHeight = AppSizes.buttonMinHeight
    val buttonHorizontalPadding = AppSpacing.small
    val buttonVerticalPadding = AppSpacing.small

    /**
     * copy keeps every other attribute of the base style and changes only the weight.
     */
    val title = AppTypography.sectionTitle.copy(fontWeight = FontWeight.Bold)
    val message = AppTypography.hint
    val button = AppTypography.body.copy(fontWeight = FontWeight.Bold)
    val titleColor = AppColors.textPrimary
    val messageColor = AppColors.textSecondary

    val confirmBackground = AppColors.actionGold
    val confirmText = AppColors.textPrimary
    /**
     * There are two dismiss variants. One is tinted with a light border, and the outlined one sits
     * on white with the darker outline color.
     */
    val dismissBackground = AppColors.dialogSecondaryBackground
    val dismissText = AppColors.textSecondary
    val dismissBorder = AppColors.border
    val outlinedDismissBackground = AppColors.surface
    val outlinedDismissBorder = AppColors.outline

    val iconContainerSize: Dp = 48.dp
    val iconSize = AppSizes.icon
    val loadingSize = AppSizes.progressSmall
    val iconShape = AppShapes.largeCard
}
