/*
 * The three actions a product overlay can be opened for.
 */
package com.garderex.userapp.feature.live

enum class LiveProductAction {
    VIEW,
    ADD_CART,
    BUY_NOW,
}
