/*
 * State for a paged group list: loaded groups, which kind of load is running, the last page
 * fetched, and any error.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GroupChat

data class FansGroupsState(
    val groups: List<GroupChat> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val page: Int = 0,
    val hasMore: Boolean = false,
    val error: String? = null,
) : UiState
