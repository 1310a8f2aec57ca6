/*
 * Converts a market tick into a GoldPrice, or null when the tick's final buy or recycle amount is
 * unusable; optional adjustments fall back to zero instead.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.data.remote.MetalMarketTick
import com.garderex.userapp.domain.model.GoldPrice

/**
 * Either key amount failing returns null; otherwise the previous price's buyPrice carries over,
 * and on the first tick, with previous null, the current sell amount takes its place.
 */
fun MetalMarketTick.toDomain(previous: GoldPrice?): GoldPrice? {
    val sellYuan = finalBuyYuan.toPositiveMoneyOrNull() ?: return null
    val recycleYuan = finalRecycleYuan.toPositiveMoneyOrNull() ?: return null
    return GoldPrice(
        metal,
        sellYuan,
        recycleYuan,
        userRecycleAdjustYuan.toMoneyOrZero(),
        previous?.buyPrice ?: sellYuan,
        updatedAtMs,
        !isUsable(),
    )
}

private fun String?.toMoneyOrZero(): Money {
    // Null, blank and unparseable text all become zero fen, so a bad adjustment never discards the
    // tick.
    val s = this?.trim()?.ifEmpty { null } ?: return Money.ofFen(0)
    return runCatching { Money.ofYuan(s) }.getOrDefault(Money.ofFen(0))
}

// 用于关键金额：缺失/解析失败/非正数一律判为不可用
private fun String?.toPositiveMoneyOrNull(): Money? {
    val s = this?.trim()?.ifEmpty { null } ?: return null
    return runCatching { Money.ofYuan(s) }.getOrNull()?.takeIf { it.value > 0L }
}
