/*
 * Flips the shared expanded flag on each tap, except while ignoreTapAfterDrag is set. The drag-end
 * path sets that flag, so releasing a drag does not also toggle the panel.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class ToggleOnTap(
    private val ignoreTapAfterDrag: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * A tap that is ignored leaves expanded unchanged and does not clear the flag itself.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {
            if (ignoreTapAfterDrag.value) return@detectTapGestures
            expanded.value = !expanded.value
        })
    }
}
