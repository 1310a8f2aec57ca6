package com.garderex.userapp.feature.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears a non-null message after 1,800 ms; a null message returns at once.
 */
internal suspend fun clearMessageAfterDelay(message: MutableState<String?>) {
    if (message.value != null) {
        delay(1_800)
        message.value = null
    }
}
