/*
 * Lists each side-menu entry as a constant; blank lines group them, and declaration order sets
 * each ordinal.
 */
package com.garderex.userapp.feature.main

enum class SideMenuItem {
    ORDER,
    CART,
    WALLET,
    COUPON,

    STORE_GOLD,
    METAL_EXCHANGE,
    STOCK_RECORDS,
    ABACUS,

    PRICE_WARNING,
    AUTO_SELL,

    MERCHANT_CENTER,
    ANCHOR_CENTER,

    MEMBERSHIP,
    CUSTOMER_SERVICE,
    SETTINGS,
}
