/*
 * Suspending calls that return already-decoded quote, config, level and ticket DTOs, so callers
 * must run them from a coroutine.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.GoldQuoteV2Dto
import com.garderex.userapp.data.remote.dto.GoldQuoteWsTicketDto
import com.garderex.userapp.data.remote.dto.LevelDetailDto
import com.garderex.userapp.data.remote.dto.MiniConfigDto

/** 黄金行情 v2 接口。 */
interface GoldQuoteApi {
    suspend fun getCurrentQuotes(): List<GoldQuoteV2Dto>
    suspend fun getPublicQuotes(): List<GoldQuoteV2Dto>
    suspend fun getMiniConfig(): MiniConfigDto
    /**
     * Level detail is fetched for an explicitly passed user id.
     */
    suspend fun getLevelDetail(userId: Long): LevelDetailDto
    suspend fun getWsTicket(): GoldQuoteWsTicketDto
}
