/*
 * Holds the immutable screen state for a gold price board. It covers the chart's metal, period,
 * bars, loading and error fields and 24h summary, the VIP and SVIP quote rows, the recycle contact
 * details, and the quote status and trading flag. isOpen defaults to null, a third value besides
 * true and false.
 */
package com.garderex.userapp.feature.goldboard

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.data.remote.dto.Market24hSummary
import com.garderex.userapp.data.remote.dto.MarketKlineBar
import com.garderex.userapp.domain.model.BoardRow

/**
 * Every field has a default, so GoldBoardState() is the starting state and changes are made with
 * copy.
 */
data class GoldBoardState(
    val chartMetal: String = "gold",
    val chartPeriod: String = "1m",
    val chartBars: List<MarketKlineBar> = emptyList(),
    val chartLoading: Boolean = false,
    val chartError: String = "",
    val chartSummary24h: Market24hSummary? = null,
    val chartHistoryBasis: String = "",
    val isOpen: Boolean? = null,
    val vipRows: List<BoardRow> = emptyList(),
    val svipRows: List<BoardRow> = emptyList(),
    val recycleName: String = "回收部",
    val recyclePhone: String = "",
    val recycleAddress: String = "",
    val quoteStatusText: String = "",
    val quoteTimestampText: String = "",
    val canTrade: Boolean = false,
) : UiState
