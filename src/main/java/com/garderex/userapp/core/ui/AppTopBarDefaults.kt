/*
 * Builds `AppTopBarLayout` presets, one factory per `AppTopBarVariant`, plus an `AppTopBarColors`
 * set. Each factory fills every layout field, so a caller picks a preset and overrides only the
 * dimensions that factory exposes. `immersive` and `search` call `standard44` and then `copy` in
 * their own variant and height, so they inherit its title font, weight, null divider and zero end
 * padding. `LegacyLayout` is a fixed value rather than a function.
 */
package com.garderex.userapp.core.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

object AppTopBarDefaults {
    /**
     * `LegacyLayout` uses this as its content height, left slot width and navigation touch size,
     * so the legacy navigation area is a 44 by 44 square.
     */
    val Height = 44.dp

    /**
     * Used only as the legacy right slot width, which is twice `Height`.
     */
    val SideSlotWidth = 88.dp

    /**
     * Unlike the other presets, this one has no horizontal padding and insets only the right
     * content by `AppSpacing.medium`, and it leaves the title line height unspecified.
     */
    val LegacyLayout = AppTopBarLayout(
        variant = AppTopBarVariant.Legacy,
        contentHeight = Height,
        horizontalPadding = AppSpacing.none,
        leftSlotWidth = Height,
        rightSlotWidth = SideSlotWidth,
        navigationTouchSize = Height,
        navigationIconSize = AppSizes.icon,
        titleFontSize = AppTypography.pageTitle.fontSize,
        titleLineHeight = TextUnit.Unspecified,
        titleFontWeight = FontWeight.SemiBold,
        dividerColor = null,
        rightContentEndPadding = AppSpacing.medium
    )

    /**
     * Height is fixed at 44dp and cannot be passed in. The divider is always null and the right
     * end padding is zero, so side spacing comes only from `horizontalPadding`.
     */
    fun standard44(
        titleFontSize: TextUnit = AppTypography.pageTitle.fontSize,
        titleLineHeight: TextUnit = AppTypography.pageTitle.lineHeight,
        titleFontWeight: FontWeight = FontWeight.Medium,
        horizontalPadding: Dp = AppSpacing.large,
        leftSlotWidth: Dp = 40.dp,
        rightSlotWidth: Dp = 40.dp,
        navigationTouchSize: Dp = 40.dp,
        navigationIconSize: Dp = AppSizes.icon,
    ) = AppTopBarLayout(
        variant = AppTopBarVariant.Standard44,
        contentHeight = 44.dp,
        horizontalPadding = horizontalPadding,
        leftSlotWidth = leftSlotWidth,
        rightSlotWidth = rightSlotWidth,
        navigationTouchSize = navigationTouchSize,
        navigationIconSize = navigationIconSize,
        titleFontSize = titleFontSize,
        titleLineHeight = titleLineHeight,
        titleFontWeight = titleFontWeight,
        dividerColor = null,
        rightContentEndPadding = AppSpacing.none
    )

    /**
     * Same shape as `standard44`, but 48dp tall and bold by default. It is the only preset with a
     * non-null default divider colour; pass null to drop the divider.
     */
    fun standard48(
        titleFontSize: TextUnit = AppTypography.pageTitle.fontSize,
        titleLineHeight: TextUnit = AppTypography.pageTitle.lineHeight,
        titleFontWeight: FontWeight = FontWeight.Bold,
        horizontalPadding: Dp = AppSpacing.large,
        leftSlotWidth: Dp = 40.dp,
        rightSlotWidth: Dp = 40.dp,
        navigationTouchSize: Dp = 40.dp,
        navigationIconSize: Dp = AppSizes.icon,
        dividerColor: Color? = Color(0xFFEEEEEE),
    ) = AppTopBarLayout(
        variant = AppTopBarVariant.Standard48,
        contentHeight = 48.dp,
        horizontalPadding = horizontalPadding,
        leftSlotWidth = leftSlotWidth,
        rightSlotWidth = rightSlotWidth,
        navigationTouchSize = navigationTouchSize,
        navigationIconSize = navigationIconSize,
        titleFontSize = titleFontSize,
        titleLineHeight = titleLineHeight,
        titleFontWeight = titleFontWeight,
        dividerColor = dividerColor,
        rightContentEndPadding = AppSpacing.none
    )

    /**
     * One `sideSlotWidth` sets both slots, so the two sides are always equal. Title size and
     * weight cannot be set here and keep the `standard44` defaults.
     */
    fun immersive(
        contentHeight: Dp = 44.dp,
        sideSlotWidth: Dp = 40.dp,
        navigationTouchSize: Dp = 40.dp,
        navigationIconSize: Dp = AppSizes.icon,
    ) = standard44(
        leftSlotWidth = sideSlotWidth,
        rightSlotWidth = sideSlotWidth,
        navigationTouchSize = navigationTouchSize,
        navigationIconSize = navigationIconSize
    ).copy(
        variant = AppTopBarVariant.Immersive,
        contentHeight = contentHeight
    )

    /**
     * Navigation touch size follows `leftSlotWidth`. With the defaults, the navigation target is
     * 24dp wide and uses `AppSizes.iconSmall`.
     */
    fun search(
        contentHeight: Dp = 44.dp,
        horizontalPadding: Dp = AppSpacing.large,
        leftSlotWidth: Dp = 24.dp,
        rightSlotWidth: Dp = 48.dp,
    ) = standard44(
        horizontalPadding = horizontalPadding,
        leftSlotWidth = leftSlotWidth,
        rightSlotWidth = rightSlotWidth,
        navigationTouchSize = leftSlotWidth,
        navigationIconSize = AppSizes.iconSmall
    ).copy(
        variant = AppTopBarVariant.Search,
        contentHeight = contentHeight
    )

    /**
     * Every dimension and the title font size are required. Besides `LegacyLayout`, this is the
     * only path to a non-zero `rightContentEndPadding`.
     */
    fun custom(
        contentHeight: Dp,
        horizontalPadding: Dp,
        leftSlotWidth: Dp,
        rightSlotWidth: Dp,
        navigationTouchSize: Dp,
        navigationIconSize: Dp,
        titleFontSize: TextUnit,
        titleLineHeight: TextUnit = TextUnit.Unspecified,
        titleFontWeight: FontWeight = FontWeight.Medium,
        dividerColor: Color? = null,
        rightContentEndPadding: Dp = AppSpacing.none,
    ) = AppTopBarLayout(
        variant = AppTopBarVariant.Custom,
        contentHeight = contentHeight,
        horizontalPadding = horizontalPadding,
        leftSlotWidth = leftSlotWidth,
        rightSlotWidth = rightSlotWidth,
        navigationTouchSize = navigationTouchSize,
        navigationIconSize = navigationIconSize,
        titleFontSize = titleFontSize,
        titleLineHeight = titleLineHeight,
        titleFontWeight = titleFontWeight,
        dividerColor = dividerColor,
        rightContentEndPadding = rightContentEndPadding,
    )

    /**
     * `navigationIconColor` defaults to the `titleColor` argument, so `colors(titleColor =
     * Color.Red)` also makes the icon red unless the icon colour is passed separately.
     */
    fun colors(
        containerColor: Color = Color.White,
        titleColor: Color = Color(0xFF1A1A1A),
        navigationIconColor: Color = titleColor,
    ) = AppTopBarColors(
        containerColor = containerColor,
        titleColor = titleColor,
        navigationIconColor = navigationIconColor,
    )
}
