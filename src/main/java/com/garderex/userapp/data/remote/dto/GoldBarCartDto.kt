/*
 * Converts a remote gold bar cart item into its domain model, parsing string amounts as doubles
 * and using 0.0 when they are absent or unparseable.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.GoldBarCartItem

fun GoldBarCartItemDto.toDomain(): GoldBarCartItem {
    // price stands in for laborFee, and additionalAmount for extraFee, only when those are null. A
    // null laborFee with price "12.5" yields 12.5, but an unparseable laborFee yields 0.0.
    return GoldBarCartItem(
        id = id,
        productId = productId,
        productName = productName,
        productImage = productImage,
        metalType = metalType,
        unitWeight = unitWeight?.toDoubleOrNull() ?: 0.0,
        // Out-of-stock items get quantity 0; otherwise at least 1
        quantity = if (stock > 0) maxOf(1, quantity) else 0,
        stock = stock,
        deliveryType = deliveryType,
        laborFee = (laborFee ?: price)?.toDoubleOrNull() ?: 0.0,
        extraFee = (extraFee ?: additionalAmount)?.toDoubleOrNull() ?: 0.0
    )
}
