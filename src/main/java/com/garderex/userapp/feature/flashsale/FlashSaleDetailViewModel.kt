/*
 * Chooses the spec sheet's variant key, first by default and then when one dimension changes,
 * preferring variants with stock.
 */
package com.garderex.userapp.feature.flashsale

import com.garderex.userapp.domain.model.FlashSaleProduct

fun defaultSelectedKey(product: FlashSaleProduct): String =
    product.productValue.entries.firstOrNull { it.value.stock > 0 }?.key
        ?: product.productValue.keys.firstOrNull() ?: ""

fun resolveSelectedAttrKey(
    product: FlashSaleProduct,
    currentKey: String,
    dimIndex: Int,
    value: String,
): String {
    // Pads the key out to dimIndex so a short key can take the new value; e.g. "Red" with dimIndex
    // 1 and "L" gives "Red,L".
    val parts = currentKey.split(",").toMutableList()
    while (parts.size <= dimIndex) parts.add("")
    parts[dimIndex] = value
    val newKey = parts.joinToString(",")
    if (product.productValue.containsKey(newKey)) return newKey
    // Without an exact match, takes a key with value at dimIndex, in-stock first, else returns the
    // unmatched newKey.
    return product.productValue.keys
        .filter { it.split(",").getOrNull(dimIndex) == value }
        .firstOrNull { (product.productValue[it]?.stock ?: 0) > 0 }
        ?: product.productValue.keys
            .filter { it.split(",").getOrNull(dimIndex) == value }
            .firstOrNull()
        ?: newKey
}
