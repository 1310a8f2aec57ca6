/*
 * Shows a fixed message on the live-share snackbar host; showSnackbar suspends until the snackbar
 * is dismissed, so the caller's coroutine waits.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal class LiveShareSnackbarMessage(
    private val liveShareSnackbar: SnackbarHostState,
    private val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        liveShareSnackbar.showSnackbar(message)
    }
}
