/*
 * Wraps the Material 3 SnackbarHost so every snackbar uses the default Snackbar look and sits on
 * the tip overlay layer.
 */
package com.garderex.userapp.core.ui

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex

@Composable
fun AppSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    SnackbarHost(
        hostState = hostState,
        modifier = modifier.zIndex(AppOverlayLayer.Tip),
        snackbar = { data -> Snackbar(snackbarData = data) }
    )
}
