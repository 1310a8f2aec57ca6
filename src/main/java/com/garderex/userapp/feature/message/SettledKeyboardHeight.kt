/*
 * Waits for the on-screen keyboard to stop animating and returns its settled content height in
 * pixels, combining IME and navigation-bar bottom insets through keyboardContentHeightPx on each
 * poll.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.delay

// Polls every 32 ms until the keyboard height has stayed the same for four consecutive checks.
internal suspend fun settledKeyboardHeight(
    imeInsets: WindowInsets,
    density: Density,
    navigationBarInsets: WindowInsets,
): Int {
    var previousHeight = 0
    var stableRounds = 0
    while (true) {
        delay(32)
        val height = keyboardContentHeightPx(
            imeInsets.getBottom(density),
            navigationBarInsets.getBottom(density),
        )
        // A zero height resets the count, so a hidden keyboard keeps the loop polling.
        if (height > 0 && height == previousHeight) {
            stableRounds += 1
        } else {
            stableRounds = 0
        }
        // The first matching reading only sets the baseline, so this returns after five equal
        // nonzero readings, at least about 160 ms.
        if (stableRounds >= 4) return height
        previousHeight = height
    }
}
