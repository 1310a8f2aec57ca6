/*
 * Fixed set of top-tab choices, with ordinals in declaration order.
 */
package com.garderex.userapp.feature.home

enum class HomeTopTab {
    SHOP,
    LIVE,
    FLASH_SALE,
    CUSTOM,
    GROUP_BUY,
}
