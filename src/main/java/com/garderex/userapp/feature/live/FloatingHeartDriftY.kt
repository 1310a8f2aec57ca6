/*
 * Animates a floating heart's vertical offset over two seconds. For example, a drift of 120 px
 * ends at -120.
 */
package com.garderex.userapp.feature.live

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** 向上飘动，故取负值 */
internal suspend fun Animatable<Float, AnimationVector1D>.driftYHeart(driftYPx: Float) {
    animateTo(-driftYPx, tween(2000))
}
