/*
 * Drives a share-invitation prompt for live rooms: context events set eligibility flags, resolved
 * shares become the shown invitation, and Confirm either opens the live list at once or runs a
 * background confirmation whose outcome becomes a navigation or error effect. A revision counter
 * shared by show, dismiss and confirm lets any later show, dismiss or loss of eligibility
 * invalidate an in-flight confirmation so its stale result is dropped.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.ResolvedLiveShare
import com.garderex.userapp.domain.model.RoomDetail
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class LiveShareInviteViewModel(
    private val getRoomDetail: suspend (Long) -> ApiResult<RoomDetail>,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<LiveShareInviteState, LiveShareInviteEvent, LiveShareInviteEffect>(
    initialState = LiveShareInviteState(),
    dispatchers = dispatchers,
) {
    private var enabled = false
    private var isAuthenticated = false
    private var isOnLiveRoom = false
    /**
     * Bumped on every new confirmation and every invalidation; a launched job compares its
     * captured value against it before applying results.
     */
    private var confirmationRevision = 0L
    private var confirmationJob: Job? = null

    override fun handleEvent(event: LiveShareInviteEvent) {
        when (event) {
            is LiveShareInviteEvent.ContextChanged -> updateContext(event)
            is LiveShareInviteEvent.Resolved -> showInvitation(event.share)
            is LiveShareInviteEvent.ResolveFailed -> {
                // Failures surface only while eligible, matching showInvitation, which ignores
                // shares when ineligible.
                if (isEligible()) {
                    sendEffect(LiveShareInviteEffect.ShowError(event.message))
                }
            }

            LiveShareInviteEvent.Dismiss -> clearInvitation()
            LiveShareInviteEvent.Confirm -> confirmInvitation()
        }
    }

    private fun updateContext(event: LiveShareInviteEvent.ContextChanged) {
        enabled = event.enabled
        isAuthenticated = event.isAuthenticated
        isOnLiveRoom = event.isOnLiveRoom
        // Losing eligibility (disabled, signed out, or now on a live room) drops any shown
        // invitation and cancels a pending confirmation.
        if (!isEligible()) {
            clearInvitation()
        }
    }

    private fun showInvitation(share: ResolvedLiveShare) {
        if (!isEligible()) return
        // A newly resolved share replaces the old one, so a confirmation running for the previous
        // share must not land.
        invalidateConfirmation()
        updateState {
            copy(invitation = share, isConfirming = false)
        }
    }

    private fun confirmInvitation() {
        val invitation = currentState.invitation ?: return
        // Ignoring Confirm while isConfirming is set keeps double taps from starting duplicate
        // jobs.
        if (!isEligible() || currentState.isConfirming) return
        // Live-list destinations need no room lookup, so they finish synchronously without a job.
        if (invitation.inviteDestination() == LiveShareInviteDestination.LIVE_LIST) {
            updateState { copy(invitation = null, isConfirming = false) }
            sendEffect(LiveShareInviteEffect.OpenLiveList)
            return
        }

        confirmationJob?.cancel()
        // E.g. revision 4 becomes 5 and the job captures 5; if Dismiss then runs, the counter
        // moves to 6 and the job's check fails.
        val revision = confirmationRevision + 1
        confirmationRevision = revision
        updateState { copy(isConfirming = true) }
        confirmationJob = launch(dispatchers.io) {
            val result = resolveLiveShareInviteConfirmation(
                share = invitation,
                getRoomDetail = getRoomDetail,
            )
            withContext(dispatchers.main) {
                // Drop results of confirmations superseded or invalidated meanwhile.
                if (!isCurrentConfirmation(revision, invitation.code)) return@withContext
                // Reached only by the current job, so a superseded job never clears a newer job's
                // reference.
                confirmationJob = null
                when (result) {
                    is LiveShareInviteConfirmation.OpenRoom -> {
                        updateState { copy(invitation = null, isConfirming = false) }
                        sendEffect(LiveShareInviteEffect.OpenLiveRoom(result.share))
                    }

                    LiveShareInviteConfirmation.OpenLiveList -> {
                        updateState { copy(invitation = null, isConfirming = false) }
                        sendEffect(LiveShareInviteEffect.OpenLiveList)
                    }

                    is LiveShareInviteConfirmation.RetryableError -> {
                        // The invitation is kept so the user can confirm again.
                        updateState { copy(isConfirming = false) }
                        sendEffect(LiveShareInviteEffect.ShowError(result.message))
                    }
                }
            }
        }
    }

    private fun clearInvitation() {
        invalidateConfirmation()
        // The revision is bumped even when nothing is shown, but no state update is emitted then.
        if (currentState.invitation == null && !currentState.isConfirming) return
        updateState { copy(invitation = null, isConfirming = false) }
    }

    private fun invalidateConfirmation() {
        confirmationRevision += 1
        confirmationJob?.cancel()
        confirmationJob = null
    }

    private fun isEligible(): Boolean {
        return enabled && isAuthenticated && !isOnLiveRoom
    }

    /**
     * Also requires the same share code still shown, besides a matching revision and eligibility.
     */
    private fun isCurrentConfirmation(revision: Long, shareCode: String): Boolean {
        return revision == confirmationRevision &&
            isEligible() &&
            currentState.invitation?.code == shareCode
    }
}
