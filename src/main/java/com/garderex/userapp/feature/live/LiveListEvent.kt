/*
 * Events the live list screen sends: first load, refreshes, paging, a status filter that may be
 * null, visibility changes, and opening a room by id.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.LiveRoomStatus

sealed interface LiveListEvent : UiEvent {
    data object Init : LiveListEvent
    data object Refresh : LiveListEvent
    data object RefreshSilently : LiveListEvent
    data object LoadMore : LiveListEvent
    data class FilterByStatus(val status: LiveRoomStatus?) : LiveListEvent
    data class VisibilityChanged(val isVisible: Boolean) : LiveListEvent
    data class OpenRoom(val roomId: Long) : LiveListEvent
}
