/*
 * One-shot approval-screen actions: open an applicant by userId, or show a message.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiEffect

sealed interface GroupApprovalEffect : UiEffect {
    data class OpenApplicant(val userId: Long) : GroupApprovalEffect
    data class ShowMessage(val message: String) : GroupApprovalEffect
}
