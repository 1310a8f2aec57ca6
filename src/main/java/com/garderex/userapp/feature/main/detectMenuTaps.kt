/*
 * Installs a tap detector that suspends, handling gesture after gesture, until its pointer input
 * scope is cancelled.
 */
package com.garderex.userapp.feature.main

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectMenuTaps(
) {
    detectTapGestures(
        onTap = {
            // Taps are detected but deliberately do nothing.
        },
    )
}
