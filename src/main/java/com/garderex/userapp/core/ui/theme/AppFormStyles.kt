/*
 * Maps form submit buttons and the agreement checkbox onto shared theme tokens. A primary button
 * is filled with actionGold, and a secondary one sits on the surface color with a border in the
 * text color.
 */
package com.garderex.userapp.core.ui.theme

object AppFormStyles {
    val buttonMinHeight = AppSizes.submitButtonMinHeight
    val buttonShape = AppShapes.pill
    val buttonText = AppTypography.submitButton
    val buttonGap = AppSpacing.medium
    val buttonHorizontalPadding = AppSpacing.medium
    val buttonVerticalPadding = AppSpacing.small
    val primaryBackground = AppColors.actionGold
    val secondaryBackground = AppColors.surface
    val buttonContent = AppColors.textPrimary
    val buttonBorder = AppColors.textPrimary
    val disabledBackground = AppColors.submitDisabledBackground
    val agreementText = AppTypography.agreementText
    val agreementTextColor = AppColors.agreementText
    val agreementLink = AppTypography.agreementLink
    val agreementLinkColor = AppColors.agreementLink
    val agreementShape = AppShapes.circle
    val agreementSize = AppSizes.agreementCheckbox
    val agreementCheckSize = AppSizes.agreementCheckmark
    val agreementUnchecked = AppColors.agreementUnchecked
    /**
     * The checked box is filled with actionGold and draws its checkmark in the surface color. The
     * checkmark uses the same emphasis stroke width as the unchecked border.
     */
    val agreementChecked = AppColors.actionGold
    val agreementCheckColor = AppColors.surface
    val agreementBorderWidth = AppBorders.emphasis
    val agreementCheckStroke = AppBorders.emphasis
}
