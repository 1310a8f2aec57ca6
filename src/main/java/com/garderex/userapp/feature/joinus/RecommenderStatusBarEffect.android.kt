/*
 * Sets the status bar icon style to match the background while this composable is on screen, then
 * restores the earlier style on dispose, so the change is scoped to the screen.
 */
package com.garderex.userapp.feature.joinus

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun RecommenderStatusBarEffect(darkBackground: Boolean) {
    val activity = LocalActivity.current
    val view = LocalView.current
    // Keying on darkBackground makes a change dispose and restore first, then apply the new style.
    DisposableEffect(activity, view, darkBackground) {
        val window = activity?.window
        val insetsController = if (activity != null && window != null) {
            WindowCompat.getInsetsController(window, view)
        } else {
            null
        }
        val previous = insetsController?.isAppearanceLightStatusBars
        // A dark background sets light-status-bar appearance off, so the icons are drawn light.
        insetsController?.isAppearanceLightStatusBars = !darkBackground
        onDispose {
            // Restore the status bar appearance that was active before this effect.
            if (previous != null) {
                insetsController?.isAppearanceLightStatusBars = previous
            }
        }
    }
}
