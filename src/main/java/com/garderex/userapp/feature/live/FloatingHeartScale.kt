/*
 * Animates a floating heart's scale to the endScale held by its FloatingLike over two seconds.
 */
package com.garderex.userapp.feature.live

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.scaleHeart(like: FloatingLike) {
    animateTo(like.endScale, tween(2000))
}
