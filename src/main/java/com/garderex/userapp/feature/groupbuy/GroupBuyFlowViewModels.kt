/*
 * Shared group-buy helpers: stable keys for specs and orders, lenient parsing of yuan into fen,
 * and a per-unit weight list built from whichever order field holds data.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.domain.model.GroupBuyOrder
import com.garderex.userapp.domain.model.GroupBuySpecOption

val GroupBuySpecOption.selectionKey: String get() = attrValueId.ifBlank { suk }

fun groupBuyOrderStableId(order: GroupBuyOrder): String =
    order.orderId.ifBlank { order.id.toString() }

/**
 * Null is read as "0", and any failure thrown by Money.ofYuan yields 0 fen.
 */
internal fun moneyFen(raw: String?): Long = runCatching { Money.ofYuan(raw ?: "0").fen }.getOrDefault(0L)

fun GroupBuyOrder.weightList(): List<String> {
    if (actualWeights.isNotBlank()) {
        return actualWeights.split(',').map { it.trim() }.filter { it.isNotBlank() }
    }
    if (pink.actualWeights.isNotBlank()) {
        return pink.actualWeights.split(',').map { it.trim() }.filter { it.isNotBlank() }
    }
    if (weightDetails.isNotEmpty()) return weightDetails
    // When no list is present, the total weight is split evenly: a total of "3" with quantity 2
    // gives two entries of toMoneyText(1.5), and a quantity below 1 counts as 1.
    val totalWeight = (pink.actualWeight.ifBlank { actualWeight }).toDoubleOrNull()
    if (totalWeight != null) {
        val count = purchaseQuantity.coerceAtLeast(1)
        val avg = totalWeight / count
        return List(count) { toMoneyText(avg) }
    }
    return emptyList()
}
