/*
 * Clears the dock-animating flag after a 280 ms delay, ending that animation window.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun dockAnimationReset(dockAnimating: MutableState<Boolean>) {
    delay(280)
    dockAnimating.value = false
}
