/*
 * Holds one metal's price snapshot and derives its trend from buyPrice against referencePrice. The
 * recycle adjustment defaults to zero fen, and the snapshot is not stale unless set.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

/**
 * 行情快照。
 *
 * @param metal 金属类型
 * @param buyPrice 基准买入价
 * @param sellPrice 基准卖出价
 * @param userRecycleAdjust 当前用户的回收差价
 * @param referencePrice 现货参考价
 * @param serverTimestampMs 服务端时间戳（毫秒）
 * @param isStale 是否为过期缓存
 */
data class GoldPrice(
    val metal: MetalType,
    val buyPrice: Money,
    val sellPrice: Money,
    val userRecycleAdjust: Money = Money.ofFen(0),
    val referencePrice: Money,
    val serverTimestampMs: Long,
    val isStale: Boolean = false,
) {
    /** 买入价相对参考价的涨跌。 */
    val trend: PriceTrend
        get() = when {
            // Compares the Money values through their ordering, so a buy price above the reference
            // gives UP and an equal one gives UNCHANGED.
            buyPrice > referencePrice -> PriceTrend.UP
            buyPrice < referencePrice -> PriceTrend.DOWN
            else -> PriceTrend.UNCHANGED
        }
}
