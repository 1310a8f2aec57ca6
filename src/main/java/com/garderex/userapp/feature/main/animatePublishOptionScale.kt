/*
 * Springs a publish-option scale to 1 with damping 0.58, a little bouncier than the close button's
 * 0.62, so it overshoots before settling.
 */
package com.garderex.userapp.feature.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animatePublishOptionScale(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.58f,
            stiffness = 400f,
        ),
    )
}
