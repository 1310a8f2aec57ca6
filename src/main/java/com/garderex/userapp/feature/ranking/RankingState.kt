/*
 * Immutable ranking-screen snapshot: podium and remaining users, the current user's rank, separate
 * flags for load, refresh and paging, plus errors.
 */
package com.garderex.userapp.feature.ranking

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.data.remote.dto.CurrentVIPRankingDto

/**
 * Defaults describe an empty screen: page 0, hasMore true, no flags set.
 */
data class RankingState(
    val topThree: List<RankingUser> = emptyList(),
    val others: List<RankingUser> = emptyList(),
    val currentUser: RankingUser? = null,
    val currentRank: CurrentVIPRankingDto? = null,
    val currentRankLoading: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val page: Int = 0,
    val hasMore: Boolean = true,
    val loadMoreError: String? = null,
    val errorMessage: String? = null
) : UiState
