/*
 * Android actual that sets the status bar icon appearance for the ranking screen's background and
 * restores the earlier setting when the effect leaves composition.
 */
package com.garderex.userapp.feature.ranking

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun RankingStatusBarEffect(darkBackground: Boolean) {
    val activity = LocalActivity.current
    val view = LocalView.current
    // Changing any key disposes the old effect, which restores its saved value, before the new one
    // applies.
    DisposableEffect(activity, view, darkBackground) {
        val window = activity?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // Null when there is no activity; then nothing is changed or restored.
        val previousLightStatusBars = controller?.isAppearanceLightStatusBars
        // Dark background needs light status bar icons, i.e. non-light appearance
        controller?.isAppearanceLightStatusBars = !darkBackground

        onDispose {
            // Restore the appearance that was active before this effect
            previousLightStatusBars?.let { previous ->
                controller?.isAppearanceLightStatusBars = previous
            }
        }
    }
}
