package com.garderex.userapp.feature.groupbuy

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends while the snackbar is shown and discards its SnackbarResult.
 */
internal suspend fun SnackbarHostState.showSnackbarMessage(message: String) {
    showSnackbar(message)
}
