/*
 * Holds one fixed message and, when invoked from a coroutine, shows it on the bound snackbar host.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.material3.SnackbarHostState

class ShowSnackbarMessage(
    private val snackbarHostState: SnackbarHostState,
    private val message: String,
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(message)
    }
}
