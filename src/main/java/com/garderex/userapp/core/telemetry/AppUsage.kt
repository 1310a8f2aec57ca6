/*
 * Ties the tracker to the composition; because the effect is keyed on the tracker, passing a new
 * instance stops the old one before starting it.
 */
package com.garderex.userapp.core.telemetry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Starts the tracker when this effect enters the composition and stops it when leaving. */
@Composable
fun AppUsageEffect(tracker: AppUsageTracker) {
    DisposableEffect(tracker) {
        tracker.start()
        onDispose { tracker.stop() }
    }
}
