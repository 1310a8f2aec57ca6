/*
 * The app's root theme: Material3 with a light colour scheme taken from AppColors, so Material
 * components and MaterialTheme.colorScheme readers match the app's own tokens.
 */
package com.garderex.userapp.core.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.garderex.userapp.core.ui.theme.AppColors

private val ShuibeiColorScheme = lightColorScheme(
    primary = AppColors.themePrimary,
    onPrimary = AppColors.textPrimary,
    secondary = AppColors.textGold,
    tertiary = AppColors.tabSelected,
    background = AppColors.background,
    onBackground = AppColors.textPrimary,
    surface = AppColors.surface,
    onSurface = AppColors.textPrimary,
    onSurfaceVariant = AppColors.textSecondary,
    outline = AppColors.outline,
    error = AppColors.error,
)

@Composable
fun ShuibeiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ShuibeiColorScheme, content = content)
}
