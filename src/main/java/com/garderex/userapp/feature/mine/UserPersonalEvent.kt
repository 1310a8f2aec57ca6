/*
 * Lists the actions a user profile screen can send as UiEvent values. Object events carry no data,
 * while class events carry the user id, the chosen tab or the medal to show.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.Medal

sealed interface UserPersonalEvent : UiEvent {
    data class Init(val userId: Long) : UserPersonalEvent

    data object Refresh : UserPersonalEvent

    data object LoadMore : UserPersonalEvent

    data object Retry : UserPersonalEvent

    data object ToggleFollow : UserPersonalEvent

    data class SelectTab(val tab: MineNoteTab) : UserPersonalEvent

    /**
     * ShowMedal and DismissMedal act as a pair: one carries the medal to show, the other has no
     * payload.
     */
    data class ShowMedal(val medal: Medal) : UserPersonalEvent

    data object DismissMedal : UserPersonalEvent

    data object ReportUser : UserPersonalEvent

    data object BlockUser : UserPersonalEvent
}
