/*
 * Immutable screen state for joining a group chat; a fresh instance starts in the loading state.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GroupChat

data class JoinGroupState(
    val group: GroupChat? = null,
    val reason: String = "",
    val loading: Boolean = true,
    val submitting: Boolean = false,
    val errorMessage: String? = null,
) : UiState {
    /**
     * True once any non-whitespace reason has been typed.
     */
    val hasUnsavedChanges: Boolean get() = reason.isNotBlank()
}
