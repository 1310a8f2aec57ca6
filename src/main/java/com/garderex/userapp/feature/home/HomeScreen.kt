/*
 * Home screen constants: a brand count limit, colors mostly aliased from AppColors, fixed layout
 * heights, and two composition locals.
 */
package com.garderex.userapp.feature.home

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors

private const val HOME_BRAND_LIMIT = 5

// ─── 配色 ───
private val PageBg          = AppColors.background
private val PriceRed        = AppColors.price
/**
 * The only color here set as a literal ARGB value instead of a theme alias.
 */
private val ProductPriceOrange = Color(0xFFF04834)
private val TextDark        = AppColors.textPrimary
private val TextGray        = AppColors.textSecondary
private val TextHint        = AppColors.textHint
private val Gold            = AppColors.actionGold
/**
 * Resolves to the same AppColors.price as PriceRed.
 */
private val GoldBarPriceRed = AppColors.price
private val SalesBrown      = AppColors.textGold

/**
 * Without a provider, readers get a default HomeUiConfig; a static local recomposes the whole
 * provided subtree when its value changes.
 */
val LocalHomeUiConfig = staticCompositionLocalOf { HomeUiConfig() }
val LocalHomeUiActions = staticCompositionLocalOf { HomeUiActions() }

private val HOME_SCROLL_ANCHOR_SLACK = 24.dp

private val HOME_SERVICE_CARD_MIN_HEIGHT = 114.dp
private val HOME_SUBCATEGORY_HEIGHT = 46.dp
private val HOME_PRODUCT_ROW_MIN_HEIGHT = 282.dp
private val HOME_PRODUCT_END_HEIGHT = 44.dp
private val HOME_PRODUCT_EMPTY_HEIGHT = 150.dp
