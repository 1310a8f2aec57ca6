/*
 * Lists the actions the talent application screen sends: loading, edits to each form field,
 * picking an ID image for a given slot, submitting the form, and reopening it for editing.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.UiEvent

sealed interface TalentApplyEvent : UiEvent {
    data object Load : TalentApplyEvent
    data class RealNameChanged(val value: String) : TalentApplyEvent
    data class PhoneChanged(val value: String) : TalentApplyEvent
    data class IdCardChanged(val value: String) : TalentApplyEvent
    data class ApplyReasonChanged(val value: String) : TalentApplyEvent
    data class BankCardChanged(val value: String) : TalentApplyEvent
    data class BankNameChanged(val value: String) : TalentApplyEvent
    data class PickImage(val slot: TalentIdImageSlot) : TalentApplyEvent
    data object Submit : TalentApplyEvent
    data object EditAgain : TalentApplyEvent
}
