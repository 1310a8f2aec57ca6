package com.garderex.userapp.feature.abacus

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.AbacusRecord

/**
 * 算盘页 UI State。
 *
 * 包含：
 *   - 已加载的记录
 *   - 买入/卖出筛选
 *   - 当前收购价
 *   - 分页状态
 *
 * 副本拷贝靠 `copy(...)`。
 */
data class AbacusState(
    /** 当前已加载的算盘记录。 */
    val records: List<AbacusRecord> = emptyList(),

    /** 收购/出售过滤。 */
    val filter: AbacusFilter = AbacusFilter.ALL,

    /** 当前收购价。 */
    val currentPrice: Double = 0.0,

    /** 首次加载中。 */
    val loading: Boolean = false,

    /** 下拉刷新中。 */
    val refreshing: Boolean = false,

    /** 当前已加载页数。 */
    val page: Int = 0,

    /** 还有没有更多记录可拉。 */
    val hasMore: Boolean = true,

    /** 加载更多进行中。 */
    val loadingMore: Boolean = false,

    /** 首次拉取失败时的错误消息。 */
    val error: String? = null,

    /** loadMore 失败时的错误消息。 */
    val loadMoreError: String? = null,
) : UiState {
    /** [records] 的总重量。 */
    val totalWeight: Double
        get() = records.sumOf { it.weight }

    /** [records] 的总买入金额（仅累加 [AbacusRecord.purchaseTotalPrice]）。 */
    val totalPurchase: Double
        get() = records.sumOf { it.purchaseTotalPrice }

    /** [records] 的总估算市值。 */
    val estimatedValue: Double
        get() = records.sumOf { it.estimatedValue }

    /** [records] 的总估算收入。 */
    val estimatedRevenue: Double
        get() = records.sumOf { it.estimatedRevenue }
}
