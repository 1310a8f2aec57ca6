/*
 * Adds a modifier that clears focus, hides the soft keyboard and calls a callback after a tap that
 * no child handled.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

@Composable
fun Modifier.dismissKeyboardOnOutsideTap(onDismiss: () -> Unit = {}): Modifier {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Lets the long-running gesture loop call the newest onDismiss without restarting
    // pointerInput.
    val currentOnDismiss by rememberUpdatedState(onDismiss)

    return pointerInput(focusManager, keyboardController) {
        awaitEachGesture {
            // Reading the down in the Final pass, after children react, and allowing consumed
            // events lets the next check skip presses a child took.
            val down = awaitFirstDown(
                requireUnconsumed = false,
                pass = PointerEventPass.Final
            )

            if (down.isConsumed) return@awaitEachGesture

            val up = waitForUpOrCancellation(pass = PointerEventPass.Final)
            // A cancelled gesture or a release a child consumed leaves focus alone.
            if (up == null || up.isConsumed) return@awaitEachGesture

            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            currentOnDismiss()
        }
    }
}
