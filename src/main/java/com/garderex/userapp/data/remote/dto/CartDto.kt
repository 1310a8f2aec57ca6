/*
 * Maps a cart item from the wire into a domain CartItem, where most fields may arrive in either
 * camelCase or snake_case form and the first non-null candidate wins. The caller's available flag
 * is combined with the item's own status flags, and the price string becomes Money through a
 * helper that falls back to zero.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.domain.model.CartItem
import com.garderex.userapp.domain.model.ProductPricingMode

fun CartItemDto.toDomain(available: Boolean): CartItem {
    val pi = productInfo ?: productInfoSnake
    val sb = sbMerchant ?: sbMerchantSnake
    val priceStr = storePrice ?: storePriceSnake ?: attrInfo?.price ?: pi?.price ?: price
    // A null flag counts as enabled, so only an explicit false from either flag marks the item
    // unavailable.
    val statusOk = attrStatus != false && status != false
    return CartItem(
        sku = id.toString(),
        productId = if (productId != 0L) productId else productIdSnake ?: 0L,
        name = pi?.storeName ?: pi?.storeNameSnake ?: storeName ?: storeNameSnake ?: "",
        imageUrl = attrInfo?.image ?: pi?.image ?: image ?: "",
        unitPrice = parseMoneyOrZero(priceStr),
        quantity = cartNum ?: cartNumSnake ?: quantity ?: number ?: 1,
        stock = stock?.coerceAtLeast(0) ?: 0,
        available = available && statusOk,
        specification = suk ?: attrInfo?.suk ?: attrInfo?.sku ?: "",
        merchantId = sb?.id ?: 0L,
        merchantName = sb?.merchantName ?: sb?.merchantNameSnake ?: "平台直营",
        merchantLogo = sb?.merchantLogo ?: sb?.merchantLogoSnake ?: "",
        pricingMode = ProductPricingMode.fromWire(pricingMode),
    )
}

// Blank or unparseable prices fall back to zero.
private fun parseMoneyOrZero(yuan: String?): Money {
    if (yuan.isNullOrBlank()) return Money.ofFen(0)
    return runCatching { Money.ofYuan(yuan) }.getOrElse { Money.ofFen(0) }
}
