/*
 * Plays a pop on the trigger only when expanded: the scale snaps to 0.9, overshoots to 1.06 at 221
 * ms, then settles at 1 by 340 ms.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes
import androidx.compose.runtime.MutableState

private suspend fun animateTriggerPopScale(
    triggerPopScale: Animatable<Float, AnimationVector1D>,
    expanded: MutableState<Boolean>,
) {
    // When collapsed, no pop plays; the scale just resets to 1.
    if (!expanded.value) {
        triggerPopScale.snapTo(1f)
        return
    }
    triggerPopScale.snapTo(0.9f)
    triggerPopScale.animateTo(
        targetValue = 1f,
        animationSpec = keyframes {
            durationMillis = 340
            0.9f at 0
            1.06f at 221 using QsEaseOutBack
            1f at 340
        },
    )
}
