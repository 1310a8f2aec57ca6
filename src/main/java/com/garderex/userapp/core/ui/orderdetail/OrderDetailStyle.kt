/*
 * Gathers the order-detail screen's colors, card shape and spacing in one object. Most entries
 * point to shared theme values, so screens read them from one place.
 */
package com.garderex.userapp.core.ui.orderdetail

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color

import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing

internal object OrderDetailStyle {
    const val DesignWidth = 390f

    val PageBackground = AppColors.background
    /**
     * Cards use plain white instead of a theme color, unlike the other entries here.
     */
    val CardBackground = Color.White
    val PrimaryText = AppColors.textPrimary
    val SecondaryText = AppColors.textSecondary
    val TertiaryText = AppColors.textHint
    val Price = AppColors.price
    val Gold = AppColors.actionGold
    val GoldText = AppColors.textGold
    val Divider = AppColors.divider
    val CardShape: RoundedCornerShape = AppShapes.largeCard
    val HorizontalPadding = AppSpacing.medium
    val CardSpacing = AppSpacing.cardGap
}
