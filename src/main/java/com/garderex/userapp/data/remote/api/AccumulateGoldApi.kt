/*
 * Suspend calls that load an activity by type integer, exchange, list exchange records, draw lucky
 * rewards and withdraw.
 */
package com.garderex.userapp.data.remote.api

interface AccumulateGoldApi {
    suspend fun activity(type: Int): AccumulateGoldActivityDto

    /**
     * Returns Unit, so completing without throwing is the only result.
     */
    suspend fun exchange(request: AccumulateExchangeRequestDto)

    suspend fun exchangeRecords(): AccumulateExchangeRecordPageDto

    suspend fun luckyDraw(): AccumulateLuckyResultDto

    suspend fun withdraw(request: AccumulateWithdrawRequestDto)
}
