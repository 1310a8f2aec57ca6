/*
 * Sealed set of UI events for group applications: refresh, load more (flagged processed or not),
 * approve or reject by application ID, and open an applicant by user ID.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEvent

sealed interface GroupApprovalEvent : UiEvent {
    data object Refresh : GroupApprovalEvent
    data class LoadMore(val processed: Boolean) : GroupApprovalEvent
    data class Approve(val applicationId: Long) : GroupApprovalEvent
    data class Reject(val applicationId: Long) : GroupApprovalEvent
    data class OpenApplicant(val userId: Long) : GroupApprovalEvent
}
