/*
 * Builds the home screen's top bar in Compose: a fixed 50dp strip with a tinted menu icon at the
 * start, a centred row of channel tabs and a cart icon at the end, then the search bar and an
 * adjustable gap. It keeps no state of its own. The active tab, the home flag, whether group buy
 * is shown and the cart count all come in as parameters. Every tap goes back out through a
 * callback, so the caller decides navigation and selection.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_home_cart_vector
import userapp.shared.generated.resources.icon_menu

/**
 * Badge dot colour, taken from the shared theme.
 */
private val PriceRed = AppColors.price
/**
 * Tint for the menu icon, so it follows the theme's primary text colour.
 */
private val TextDark = AppColors.textPrimary

// Top navigation bar: menu icon, channel tabs and cart icon with its badge,
// followed by the search bar.
@Composable
private fun HomeTopNavBarContent(
    activeTab: HomeTopTab,
    activeHome: Boolean,
    onOpenMenu: () -> Unit,
    onOpenHome: () -> Unit,
    onOpenShop: () -> Unit,
    onOpenFlashSale: () -> Unit,
    onOpenLive: () -> Unit,
    onOpenCustomFactory: () -> Unit,
    onOpenGroupBuy: () -> Unit,
    showGroupBuy: Boolean,
    onOpenSearch: () -> Unit,
    onOpenCart: () -> Unit,
    cartBadgeCount: Int = 0,
    searchBottomSpacing: Dp = AppSpacing.medium,
) {
    // The background comes before statusBarsPadding, so the surface colour also fills the
    // status-bar inset above the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .statusBarsPadding(),
    ) {
        // A Box lets the menu icon, the tab row and the cart icon each align on their own. The
        // tabs stay centred whatever the icons' widths are.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
        ) {
            Image(
                painter = painterResource(Res.drawable.icon_menu),
                contentDescription = "菜单",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = AppSpacing.large, top = 14.dp)
                    .size(
                        width = AppSizes.drawerMenuIconWidth,
                        height = AppSizes.drawerMenuIconHeight,
                    )
                    .clickable(onClick = onOpenMenu),
                colorFilter = ColorFilter.tint(TextDark),
            )
            // Without group buy, the row wraps its content and sits centred. With group buy, it
            // fills the width less 44dp on each side, which keeps the tabs out of the icon areas,
            // and it scrolls sideways when the six tabs overflow. The -1dp offset nudges the row
            // left.
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(x = (-1).dp)
                    .then(
                        if (showGroupBuy) {
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 44.dp)
                                .horizontalScroll(rememberScrollState())
                        } else {
                            Modifier
                        },
                    ),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.large, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Home is selected by activeHome alone. Shop is selected only when activeHome is
                // false and activeTab is SHOP, so these two are never highlighted together. The
                // remaining tabs look only at activeTab.
                HomeTopTabItem("首页", activeHome, "main_home_channel_home", onOpenHome)
                HomeTopTabItem("购物", !activeHome && activeTab == HomeTopTab.SHOP, "main_home_channel_shopping", onOpenShop)
                HomeTopTabItem("直播", activeTab == HomeTopTab.LIVE, "main_home_channel_live", onOpenLive)
                HomeTopTabItem("秒杀", activeTab == HomeTopTab.FLASH_SALE, "main_home_channel_flash_sale", onOpenFlashSale)
                HomeTopTabItem("定制", activeTab == HomeTopTab.CUSTOM, "main_home_channel_custom", onOpenCustomFactory)
                // The group-buy tab is composed only under the same flag that turns on scrolling
                // and full width above.
                if (showGroupBuy) {
                    HomeTopTabItem("团购", activeTab == HomeTopTab.GROUP_BUY, "home_channel_group_buy", onOpenGroupBuy)
                }
            }
            // A 24dp tap target at the end of the strip that opens the cart through onOpenCart.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = AppSpacing.large)
                    .size(24.dp)
                    .noRippleClickable(onOpenCart),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(Res.drawable.figma_home_cart_vector),
                    contentDescription = "购物车",
                    modifier = Modifier.size(24.dp),
                )
                // The badge is a plain 8dp dot with no number. Any count of 1 or more shows it,
                // and 0 or a negative count hides it. The offset of 3dp right and 2dp up makes it
                // overhang the icon's top-right corner.
                if (cartBadgeCount > 0) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 3.dp, y = (-2).dp)
                            .size(8.dp)
                            .background(PriceRed, AppShapes.circle),
                    )
                }
            }
        }
        // The search bar sits under the 50dp strip, and tapping it goes to onOpenSearch.
        SearchBar(onOpenSearch)
        // The gap below the search bar defaults to AppSpacing.medium, and callers can pass another
        // height.
        Spacer(modifier = Modifier.height(searchBottomSpacing))
    }
}
