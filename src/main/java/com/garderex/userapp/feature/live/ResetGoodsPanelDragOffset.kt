/*
 * Zeroes the goods panel's drag offset when the panel is visible, and leaves it unchanged
 * otherwise.
 */
package com.garderex.userapp.feature.live

import androidx.compose.runtime.MutableState

private suspend fun resetGoodsPanelDragOffset(
    visible: Boolean,
    dragOffset: MutableState<Float>,
) {
    if (visible) {
        dragOffset.value = 0f
    }
}
