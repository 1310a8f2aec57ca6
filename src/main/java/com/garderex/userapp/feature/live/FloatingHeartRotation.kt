/*
 * Rotates a floating heart to its base rotation plus its drift rotation over two seconds. For
 * example, 10 plus 15 ends at 25.
 */
package com.garderex.userapp.feature.live

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.rotateHeart(like: FloatingLike) {
    animateTo(like.rotation + like.driftRotation, tween(2000))
}
