/*
 * Makes the Android status bar icons contrast with the live screen background while this
 * composable is shown, then restores the previous setting. Also gives a text style without font
 * padding.
 */
package com.garderex.userapp.feature.live

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.core.view.WindowCompat

@Composable
fun LiveActivityStatusBarEffect(darkBackground: Boolean) {
    val activity = LocalActivity.current
    val view = LocalView.current
    // Keyed on darkBackground, so a change runs the restore first and then applies the new value.
    DisposableEffect(activity, view, darkBackground) {
        val window = activity?.window
        val insetsController = window?.let { WindowCompat.getInsetsController(it, view) }
        // This stays null without an activity window, so onDispose then restores nothing.
        val previousLightStatusBars = insetsController?.isAppearanceLightStatusBars
        insetsController?.isAppearanceLightStatusBars = !darkBackground
        onDispose {
            if (previousLightStatusBars != null) {
                insetsController?.isAppearanceLightStatusBars = previousLightStatusBars
            }
        }
    }
}

fun liveActivityCompactTextStyle(): TextStyle =
    TextStyle(
        platformStyle = PlatformTextStyle(
            includeFontPadding = false,
        ),
    )
