/*
 * Sets the status-bar icon appearance while this composable is shown and restores the earlier
 * appearance when it leaves.
 */
package com.garderex.userapp.feature.beimall

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun BeiMallStatusBarEffect(darkBackground: Boolean) {
    val activity = LocalActivity.current
    val view = LocalView.current
    // A changed darkBackground disposes the old effect, which restores the saved value, before the
    // new value is applied.
    DisposableEffect(activity, view, darkBackground) {
        val window = activity?.window
        val controller =
            if (window != null) {
                WindowCompat.getInsetsController(window, view)
            } else {
                null
            }
        // Captured before the write so onDispose can restore it; with no activity window it is
        // null and nothing changes.
        val previousLightStatusBars = controller?.isAppearanceLightStatusBars

        controller?.isAppearanceLightStatusBars = !darkBackground

        onDispose {
            if (previousLightStatusBars != null) {
                controller?.isAppearanceLightStatusBars = previousLightStatusBars
            }
        }
    }
}
