/*
 * Starts the publish option's alpha, scale and vertical-offset animations as three child
 * coroutines of the receiver scope and returns without waiting for them.
 */
package com.garderex.userapp.feature.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.animatePublishOption(
    alpha: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>,
    translationY: Animatable<Float, AnimationVector1D>,
) {
    // Each Animatable gets its own coroutine, so the three run side by side and all stop if the
    // scope is cancelled.
    launch { animatePublishOptionAlpha(alpha) }
    launch { animatePublishOptionScale(scale) }
    launch { animatePublishOptionTranslationY(translationY) }
}
