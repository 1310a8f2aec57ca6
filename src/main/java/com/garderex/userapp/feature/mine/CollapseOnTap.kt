/*
 * Collapses the panel on any tap in the attached region by setting the shared expanded state to
 * false.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class CollapseOnTap(
    private val expanded: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps looping, so every later tap collapses again.
        detectTapGestures(onTap = { expanded.value = false })
    }
}
