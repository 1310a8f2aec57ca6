/*
 * Fades a floating heart out over two seconds, holding it fully opaque for the first 500 ms.
 */
package com.garderex.userapp.feature.live

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes

internal suspend fun animateFloatingHeartAlpha(heartAlpha: Animatable<Float, AnimationVector1D>) {
    heartAlpha.animateTo(
        targetValue = 0f,
        animationSpec = keyframes {
            durationMillis = 2_000
            // Keyframe 0 forces alpha to 1 at the start, whatever the current value is.
            1f at 0
            1f at 500
            0f at 2_000
        },
    )
}
