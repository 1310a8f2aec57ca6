/*
 * Declares the suspend calls for the accumulate-gold feature, each returning an ApiResult. Only
 * activity, luckyDraw and exchangeRecords carry data. withdraw and exchange give only Unit.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult

/**
 * 积攒金接口（activity / withdraw / luckyDraw / exchange / exchangeRecords）。
 */
interface AccumulateGoldRepository {
    suspend fun activity(type: Int): ApiResult<AccumulateGoldActivity>
    /**
     * The weight is passed as a String, like the weights held in records and rewards.
     */
    suspend fun withdraw(type: Int, weight: String): ApiResult<Unit>
    suspend fun luckyDraw(): ApiResult<AccumulateGoldLuckyResult>
    /**
     * Only type and rewardId are required, and the receiver fields and remark default to null, so
     * callers may leave them out.
     */
    suspend fun exchange(
        type: Int,
        rewardId: Int,
        receiverName: String? = null,
        receiverPhone: String? = null,
        receiverAddress: String? = null,
        remark: String? = null
    ): ApiResult<Unit>

    suspend fun exchangeRecords(): ApiResult<List<AccumulateGoldExchangeRecord>>
}
