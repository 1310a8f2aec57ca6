/*
 * Immutable state of the follow/fans list: the tab shown, the loaded users, paging and the
 * loading, refreshing and error flags.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.FollowUser

data class UserFansListState(
    val tab: FansTab = FansTab.FOLLOWING,
    val users: List<FollowUser> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val currentUserId: Long = 0L,
) : UiState
