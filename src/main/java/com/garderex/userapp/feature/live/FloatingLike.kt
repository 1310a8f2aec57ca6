/*
 * Describes one floating like: its id, start position and rotation, image index, size, drift
 * offsets, drift rotation and end scale.
 */
package com.garderex.userapp.feature.live

data class FloatingLike(
    val id: Long,
    val x: Float,
    val y: Float,
    val imageIndex: Int,
    val size: Int,
    val rotation: Float,
    val driftX: Float,
    val driftY: Float,
    val driftRotation: Float,
    val endScale: Float,
    val anchoredToLikeButton: Boolean = false,
)
