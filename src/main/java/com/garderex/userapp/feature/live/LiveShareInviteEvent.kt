/*
 * Defines the inputs for a live share invitation: the outcome of resolving a share, the current
 * app context, and the user's choice to confirm or dismiss.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.ResolvedLiveShare

/** Events for receiving live share invitations. */
sealed interface LiveShareInviteEvent : UiEvent {
    /**
     * Carries the share once resolution has succeeded.
     */
    data class Resolved(
        val share: ResolvedLiveShare,
    ) : LiveShareInviteEvent

    /**
     * Reports a failed resolution, along with its message text.
     */
    data class ResolveFailed(
        val message: String,
    ) : LiveShareInviteEvent

    /** Reports the current app context. */
    data class ContextChanged(
        val enabled: Boolean,
        val isAuthenticated: Boolean,
        val isOnLiveRoom: Boolean,
    ) : LiveShareInviteEvent

    /** Confirms the invitation. */
    data object Confirm : LiveShareInviteEvent

    /**
     * Cancels the current invitation.
     */
    data object Dismiss : LiveShareInviteEvent
}
