/*
 * Holds every size, font and divider setting that one top bar uses, as filled in by the
 * `AppTopBarDefaults` factories. Because it is a data class, presets can be adjusted with `copy`.
 */
package com.garderex.userapp.core.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

data class AppTopBarLayout(
    val variant: AppTopBarVariant,
    val contentHeight: Dp,
    val horizontalPadding: Dp,
    val leftSlotWidth: Dp,
    val rightSlotWidth: Dp,
    val navigationTouchSize: Dp,
    val navigationIconSize: Dp,
    val titleFontSize: TextUnit,
    val titleLineHeight: TextUnit,
    val titleFontWeight: FontWeight,
    val dividerColor: Color?,
    val rightContentEndPadding: Dp,
)
