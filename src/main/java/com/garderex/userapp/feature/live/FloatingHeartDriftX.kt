/*
 * Animates a floating heart's horizontal offset to the given pixel drift with a two-second tween.
 */
package com.garderex.userapp.feature.live

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.driftXHeart(driftXPx: Float) {
    animateTo(driftXPx, tween(2000))
}
