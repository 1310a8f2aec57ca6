/*
 * Turns a close-button rotation back to 0 from whatever angle it holds, over 400 ms with
 * FastOutSlowInEasing, so the turn starts fast and eases into rest.
 */
package com.garderex.userapp.feature.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateCloseButtonRotation(rotation: Animatable<Float, AnimationVector1D>) {
    rotation.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 400,
            easing = FastOutSlowInEasing,
        ),
    )
}
