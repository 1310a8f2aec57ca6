/*
 * Serializable body pairing an image URL with the scene string to audit it under.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ImageAuditRequest(
    val imageUrl: String,
    val scene: String
)
