/*
 * Starts the close button's alpha, scale and rotation animations as three child coroutines of the
 * receiver scope and returns at once without waiting.
 */
package com.garderex.userapp.feature.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.animateCloseButton(
    alpha: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>,
    rotation: Animatable<Float, AnimationVector1D>,
) {
    // Separate launches run the three specs in parallel; cancelling the scope stops all of them.
    launch { animateCloseButtonAlpha(alpha) }
    launch { animateCloseButtonScale(scale) }
    launch { animateCloseButtonRotation(rotation) }
}
