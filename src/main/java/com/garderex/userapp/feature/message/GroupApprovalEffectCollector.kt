/*
 * Handles group approval effects collected from a flow. A message effect writes its text into a
 * shared mutable state and replaces any earlier message there. An open-applicant effect calls the
 * click callback with the user ID.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class GroupApprovalEffectCollector(
    private val onApplicantClick: (Long) -> Unit,
    private val toast: MutableState<String?>
) : FlowCollector<GroupApprovalEffect> {
    override suspend fun emit(value: GroupApprovalEffect) {
        when (value) {
            is GroupApprovalEffect.ShowMessage -> toast.value = value.message
            is GroupApprovalEffect.OpenApplicant -> onApplicantClick(value.userId)
        }
    }
}
