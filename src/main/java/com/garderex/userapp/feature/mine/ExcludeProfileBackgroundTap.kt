/*
 * Acts as a pointer-input handler that detects taps with a no-op callback, so the element it is
 * attached to claims those taps itself.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps so they are not handled by the profile background underneath.
internal object ExcludeProfileBackgroundTap : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
