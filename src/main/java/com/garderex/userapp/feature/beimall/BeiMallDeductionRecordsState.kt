package com.garderex.userapp.feature.beimall

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.BeiMallDeductionRecord

/**
 * Paged deduction-record state.
 */
data class BeiMallDeductionRecordsState(
    val records: List<BeiMallDeductionRecord> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = true,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
) : UiState
