/*
 * Springs a close-button scale to 1 and suspends until the spring settles or another animateTo on
 * it cancels this call.
 */
package com.garderex.userapp.feature.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateCloseButtonScale(scale: Animatable<Float, AnimationVector1D>) {
    // Damping below 1 lets the scale overshoot past 1 and bounce back before resting.
    scale.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.62f,
            stiffness = 400f,
        ),
    )
}
