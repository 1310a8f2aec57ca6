/*
 * Lists the three outcomes of confirming a share invite: open the resolved room, open the live
 * list, or show an error that can be retried.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.domain.model.ResolvedLiveShare

sealed interface LiveShareInviteConfirmation {
    data class OpenRoom(val share: ResolvedLiveShare) : LiveShareInviteConfirmation
    data object OpenLiveList : LiveShareInviteConfirmation
    data class RetryableError(val message: String) : LiveShareInviteConfirmation
}
