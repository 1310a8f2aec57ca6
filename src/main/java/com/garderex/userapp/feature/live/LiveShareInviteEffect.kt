package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.ResolvedLiveShare

/** One-shot effects for live share invitations. */
sealed interface LiveShareInviteEffect : UiEffect {
    /**
     * Navigate into a room.
     */
    data class OpenLiveRoom(
        val share: ResolvedLiveShare,
    ) : LiveShareInviteEffect

    /**
     * Navigate to the live list.
     */
    data object OpenLiveList : LiveShareInviteEffect

    /**
     * Show an error.
     */
    data class ShowError(
        val message: String,
    ) : LiveShareInviteEffect
}
