/*
 * Android status-bar effect for the personal page: while composed it picks icon contrast from the
 * background, and restores the earlier setting on disposal or when a key changes.
 */
package com.garderex.userapp.feature.mine

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun UserPersonalStatusBarEffect(darkBackground: Boolean) {
    val activity = LocalActivity.current
    val view = LocalView.current

    DisposableEffect(activity, view, darkBackground) {
        val window = activity?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        val previousLight = controller?.isAppearanceLightStatusBars

        // A dark background sets this to false, which gives light status bar icons; a light
        // background sets it to true, which gives dark icons.
        controller?.isAppearanceLightStatusBars = !darkBackground

        // Restore the status bar appearance that was active before this effect.
        onDispose {
            if (previousLight != null) {
                controller?.isAppearanceLightStatusBars = previousLight
            }
        }
    }
}
