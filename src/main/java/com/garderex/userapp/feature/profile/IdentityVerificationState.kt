/*
 * Immutable state for the identity verification screen, with derived properties that decide
 * whether the form is editable and whether numbers are masked.
 */
package com.garderex.userapp.feature.profile

import com.garderex.userapp.core.mvi.UiState

data class IdentityVerificationState(
    val loading: Boolean = true,
    val uid: Long = 0L,
    val phone: String = "",
    val realName: String = "",
    val idCard: String = "",
    val frontUrl: String = "",
    val backUrl: String = "",
    val status: Int? = null,
    val statusMessage: String = "",
    val uploading: IdentityImageSlot? = null,
    val recognizing: Boolean = false,
    val submitting: Boolean = false
) : UiState {
    /**
     * Status 0 or 1 locks the form; null or any other status leaves it editable.
     */
    val readOnly: Boolean
        get() = status == 0 || status == 1

    /**
     * Only status 1 masks: an 11-digit phone shows its first three and last four digits, with four
     * stars between.
     */
    val displayPhone: String
        get() = if (status == 1) maskVerificationNumber(phone, prefix = 3, suffix = 4) else phone

    /**
     * An 18-character ID shows its first six and last four characters, with eight stars between.
     */
    val displayIdCard: String
        get() = if (status == 1) maskVerificationNumber(idCard, prefix = 6, suffix = 4) else idCard
}
