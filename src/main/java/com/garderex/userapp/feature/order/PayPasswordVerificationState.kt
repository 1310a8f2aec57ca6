/*
 * Verification dialog state with progress, the current error and dismissal.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiState

internal data class PayPasswordVerificationState(
    val verifying: Boolean = false,
    val errorMessage: String? = null,
    val dismissed: Boolean = false
) : UiState
