/*
 * Fades a publish-option alpha to fully opaque with a 120 ms tween, the same timing as the
 * close-button fade.
 */
package com.garderex.userapp.feature.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animatePublishOptionAlpha(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 120,
        ),
    )
}
