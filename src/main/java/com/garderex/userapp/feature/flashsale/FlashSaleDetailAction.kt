/*
 * Names the two purchase actions available on the flash-sale detail screen.
 */
package com.garderex.userapp.feature.flashsale

enum class FlashSaleDetailAction { AddToCart, BuyNow }
