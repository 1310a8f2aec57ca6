/*
 * Holds the screen's immutable UiState: profile, social counts, cover, featured room,
 * month-grouped reviews and loading or failure flags.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.domain.model.UserSocialCount

/**
 * The defaults give the empty starting state: zero ids, no profile or room, a blank cover URL and
 * every flag false.
 */
data class LiveActivityState(
    val currentUserId: Long = 0L,
    val userId: Long = 0L,
    val profile: OtherUserProfile? = null,
    val socialCount: UserSocialCount = UserSocialCount(),
    val headerCoverUrl: String = "",
    val featuredRoom: LiveRoom? = null,
    val reviewMonths: List<LiveActivityMonth> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val followLoading: Boolean = false,
    val loadFailed: Boolean = false,
    val unavailable: Boolean = false,
) : UiState
