/*
 * Immutable live list screen state whose defaults are an empty list at page 0 with hasMore true;
 * initial loading, refreshing and loading more are tracked as separate flags.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveRoomStatus

data class LiveListState(
    val rooms: List<LiveRoom> = emptyList(),
    val filter: LiveRoomStatus? = null,
    val page: Int = 0,
    val hasMore: Boolean = true,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null
) : UiState
