/*
 * Immutable form state of the create-group screen, with flags derived from it for enabling submit
 * and detecting unsaved input.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiState

data class CreateGroupState(
    val name: String = "",
    val introduction: String = "",
    val avatarUrl: String = "",
    val avatarUploading: Boolean = false,
    val submitting: Boolean = false,
) : UiState {
    /**
     * The avatar is optional; name and introduction must be non-blank, and no upload or submit may
     * be in flight.
     */
    val canSubmit: Boolean
        get() = name.isNotBlank() && introduction.isNotBlank() && !avatarUploading && !submitting
    /**
     * Text made only of whitespace counts as no change.
     */
    val hasUnsavedChanges: Boolean
        get() = name.isNotBlank() || introduction.isNotBlank() || avatarUrl.isNotBlank()
}
