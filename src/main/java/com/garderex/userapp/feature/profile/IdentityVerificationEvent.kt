/*
 * User actions on the identity verification screen: loading, editing the real name and ID card
 * number, choosing an image for a slot, and submitting.
 */
package com.garderex.userapp.feature.profile

import com.garderex.userapp.core.mvi.UiEvent

sealed interface IdentityVerificationEvent : UiEvent {
    data object Load : IdentityVerificationEvent
    data class RealNameChanged(val value: String) : IdentityVerificationEvent
    data class IdCardChanged(val value: String) : IdentityVerificationEvent
    data class PickImage(val slot: IdentityImageSlot) : IdentityVerificationEvent
    data object Submit : IdentityVerificationEvent
}
