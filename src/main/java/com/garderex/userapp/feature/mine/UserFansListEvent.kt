/*
 * Events the fans list screen sends: initialising or switching tab, refreshing, paging, retrying
 * and toggling follow.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEvent

sealed interface UserFansListEvent : UiEvent {
    data class Init(val tab: FansTab) : UserFansListEvent
    data class SelectTab(val tab: FansTab) : UserFansListEvent
    data object Refresh : UserFansListEvent
    data object LoadMore : UserFansListEvent
    data object Retry : UserFansListEvent
    /**
     * Carries only the target user's id.
     */
    data class ToggleFollow(val userId: Long) : UserFansListEvent
}
