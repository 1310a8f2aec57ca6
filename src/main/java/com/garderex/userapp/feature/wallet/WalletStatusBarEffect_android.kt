/*
 * Sets status bar icon contrast from the wallet background and restores dark icons when the effect
 * is disposed.
 */
package com.garderex.userapp.feature.wallet

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

@Composable
fun WalletStatusBarEffect(darkBackground: Boolean) {
    val activity = LocalActivity.current

    DisposableEffect(activity, darkBackground) {
        val controller = activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView)
        }
        // A dark background sets this to false, which gives light icons.
        controller?.isAppearanceLightStatusBars = !darkBackground

        onDispose {
            controller?.isAppearanceLightStatusBars = true
        }
    }

    // Reapplies the setting on every resume, because another screen may have changed the window's
    // status bar while this one was paused.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView)
                ?.isAppearanceLightStatusBars = !darkBackground
        }
    }
}
