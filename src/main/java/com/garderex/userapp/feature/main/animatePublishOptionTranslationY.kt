/*
 * Springs a publish-option vertical offset to 0, its resting position, suspending until the spring
 * settles or another animateTo cancels it.
 */
package com.garderex.userapp.feature.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animatePublishOptionTranslationY(translationY: Animatable<Float, AnimationVector1D>) {
    translationY.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 400f,
        ),
    )
}
