/*
 * Identifies a chat peer by id, scene, display name and optional avatar.
 */
package com.garderex.userapp.core.im

data class ImTarget(
    val id: String,
    val scene: ImScene,
    val name: String,
    val avatarUrl: String? = null
)
