/*
 * Pushes edited text into Compose state, so composables reading it recompose.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.MutableState

// Stores the new text in the given state; used as a value-change callback.
internal fun setRechargeScreenValue(state: MutableState<String>, value: String) {
    // Empty text is stored as is, with no trimming or checks.
    state.value = value
}
