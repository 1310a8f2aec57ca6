/*
 * Computes how much blank space the home screen must add below its content, and provides a top
 * navigation bar that reads home state and shared actions from composition locals. The filler
 * height subtracts an estimate of the service card, subcategory strip and product grid from the
 * available height. HomeTopNavBar combines the caller's callbacks with values from those locals
 * and hands everything to HomeTopNavBarContent.
 */
package com.garderex.userapp.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing

/**
 * A static local makes every reader under a new provided value recompose; without a provider, the
 * default factory's value is used.
 */
private val LocalHomeUiConfig = staticCompositionLocalOf { localHomeUiConfigDefault() }
private val LocalHomeUiActions = staticCompositionLocalOf { localHomeUiActionsDefault() }

private val HOME_SCROLL_ANCHOR_SLACK = 24.dp
private val HOME_SERVICE_CARD_MIN_HEIGHT = 114.dp
private val HOME_SUBCATEGORY_HEIGHT = 46.dp
private val HOME_PRODUCT_ROW_MIN_HEIGHT = 282.dp
private val HOME_PRODUCT_END_HEIGHT = 44.dp
private val HOME_PRODUCT_EMPTY_HEIGHT = 150.dp

// Height left over below the estimated content so the product area can still scroll to its anchor.
// Products are laid out two per row.
fun homeProductAreaFillerHeight(
    minHeight: Dp,
    productCount: Int,
    hasSubCategories: Boolean,
    showEmpty: Boolean,
): Dp {
    // Rounds up for a half-filled last row: 5 products give (5+1)/2 = 3 rows, and negative counts
    // count as 0 rows.
    val rowCount = (productCount.coerceAtLeast(0) + 1) / 2
    val productHeight = when {
        // For 3 rows this is 282*3 + AppSpacing.small*3 + 44 dp.
        rowCount > 0 -> HOME_PRODUCT_ROW_MIN_HEIGHT * rowCount.toFloat() + AppSpacing.small * rowCount.toFloat() + HOME_PRODUCT_END_HEIGHT
        // The empty-state height counts only when there are no product rows.
        showEmpty -> HOME_PRODUCT_EMPTY_HEIGHT
        else -> 0.dp
    }
    val fixedHeight = HOME_SERVICE_CARD_MIN_HEIGHT +
        AppSpacing.small +
        (if (hasSubCategories) HOME_SUBCATEGORY_HEIGHT else 0.dp) +
        productHeight +
        AppSpacing.medium
    // With minHeight 800dp and fixedHeight 600dp the filler is 800+24-600 = 224dp; taller content
    // clamps to 0.
    return (minHeight + HOME_SCROLL_ANCHOR_SLACK - fixedHeight).coerceAtLeast(0.dp)
}

@Composable
fun HomeTopNavBar(
    activeTab: HomeTopTab,
    onOpenMenu: () -> Unit,
    onOpenShop: () -> Unit = {},
    onOpenFlashSale: () -> Unit = {},
    onOpenLive: () -> Unit = {},
    onOpenCustomFactory: () -> Unit = {},
    onOpenGroupBuy: () -> Unit = {},
    showGroupBuy: Boolean = false,
    cartBadgeCount: Int = 0,
    searchBottomSpacing: Dp = AppSpacing.medium,
) {
    val uiConfig = LocalHomeUiConfig.current
    val uiActions = LocalHomeUiActions.current

    // activeHome and the home, search and cart actions come from the locals; everything else comes
    // from the parameters.
    HomeTopNavBarContent(
        activeTab = activeTab,
        activeHome = uiConfig.activeHome,
        onOpenMenu = onOpenMenu,
        onOpenHome = uiActions.onOpenHome,
        onOpenShop = onOpenShop,
        onOpenFlashSale = onOpenFlashSale,
        onOpenLive = onOpenLive,
        onOpenCustomFactory = onOpenCustomFactory,
        onOpenGroupBuy = onOpenGroupBuy,
        showGroupBuy = showGroupBuy,
        onOpenSearch = uiActions.onOpenSearch,
        onOpenCart = uiActions.onOpenCart,
        cartBadgeCount = cartBadgeCount,
        searchBottomSpacing = searchBottomSpacing,
    )
}
