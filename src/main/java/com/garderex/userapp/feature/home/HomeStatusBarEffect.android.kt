/*
 * Android implementation that sets status bar icon contrast from darkBackground each time the
 * screen resumes, restarting whenever activity, view or darkBackground change.
 */
package com.garderex.userapp.feature.home

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.LifecycleResumeEffect

@Composable
internal fun HomeStatusBarEffect(darkBackground: Boolean) {
    val activity = LocalActivity.current
    val view = LocalView.current

    LifecycleResumeEffect(activity, view, darkBackground) {
        val window = activity?.window
        val insetsController = window?.let { WindowCompat.getInsetsController(it, view) }
        // Saved before being overwritten so the pause handler can restore it; it is null when
        // there is no activity window, which makes every step a no-op.
        val previous = insetsController?.isAppearanceLightStatusBars
        // Light appearance means dark icons, so a dark background turns it off.
        insetsController?.isAppearanceLightStatusBars = !darkBackground

        // Restore the status bar appearance that was active before this screen resumed.
        onPauseOrDispose {
            previous?.let { insetsController?.isAppearanceLightStatusBars = it }
        }
    }
}
