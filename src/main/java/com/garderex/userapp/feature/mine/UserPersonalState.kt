/*
 * Immutable MVI state for a user's personal page: profile, social counts, a paged article list for
 * the selected tab, loading flags, errors and medal-dialog selection. Every field has a default,
 * so a no-argument instance is an empty, idle screen.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.Medal
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.domain.model.UserSocialCount

data class UserPersonalState(
    val userId: Long = 0L,
    val profile: OtherUserProfile? = null,
    val socialCount: UserSocialCount = UserSocialCount(),
    val articles: List<Article> = emptyList(),
    val selectedTab: MineNoteTab = MineNoteTab.NOTES,
    val page: Int = 0,
    val profileLoading: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val selectedMedal: Medal? = null,
    val showMedalDialog: Boolean = false,
    val isLiveAnchor: Boolean = false,
    val currentUserId: Long = 0L,
) : UiState
