/*
 * Holds per-type order counts decoded by kotlinx.serialization, with any missing field defaulting
 * to zero.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 多类型订单数量统计 DTO
 */
@Serializable
data class MultiTypeOrderCountDto(
    val totalCount: Int = 0,
    val storeOrderCount: Int = 0,
    val storeSeckillOrderCount: Int = 0,
    val goldBarOrderCount: Int = 0,
    val goldBarLockPriceCount: Int = 0,
    val goldBarWaitPayCount: Int = 0,
    val factoryOrderCount: Int = 0,
    val customFactoryOrderCount: Int = 0,
    val groupBuyingOrderCount: Int = 0,
    val groupOrderCount: Int = 0,
) {
    /**
     * Only clamps totalCount, so -3 gives 0; it never sums the per-type counts.
     */
    val resolvedTotal: Int
        get() = totalCount.coerceAtLeast(0)
}
