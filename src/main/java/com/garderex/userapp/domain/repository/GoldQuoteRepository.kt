/*
 * Declares quote lookups, all suspending and wrapped in ApiResult. They cover per-metal SVIP gram
 * prices, user level benefits, forced market closure, delivery minimum weights and the recycle
 * point.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LevelBenefits
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.RecycleDept

/**
 * Delivery minimums are keyed by a plain Int rather than MetalType, and the recycle point lookup
 * can succeed with a null value.
 */
interface GoldQuoteRepository {
    /** 各金属类型的 SVIP 单克价 */
    suspend fun getSvipPerGram(): ApiResult<Map<MetalType, Double>>
    /** 用户等级权益 */
    suspend fun getLevelBenefits(userId: Long): ApiResult<LevelBenefits>
    /** 行情是否强制闭市 */
    suspend fun isMarketForceClosed(): ApiResult<Boolean>
    /** 按类型的可送货最低重量 */
    suspend fun getDeliveryMinimumWeights(): ApiResult<Map<Int, Double>>
    /** 回收点信息 */
    suspend fun getRecycleDept(): ApiResult<RecycleDept?>
}
