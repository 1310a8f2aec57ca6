/*
 * One-off identity verification outcomes.
 */
package com.garderex.userapp.feature.profile

import com.garderex.userapp.core.mvi.UiEffect

/**
 * Sealed with Toast as its only case, so collectors handle just one message string.
 */
sealed interface IdentityVerificationEffect : UiEffect {
    data class Toast(val message: String) : IdentityVerificationEffect
}
