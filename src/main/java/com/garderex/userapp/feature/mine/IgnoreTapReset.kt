/*
 * Clears the ignore-tap-after-drag flag after 320 ms, so later taps count again.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun ignoreTapReset(ignoreTapAfterDrag: MutableState<Boolean>) {
    delay(320)
    ignoreTapAfterDrag.value = false
}
