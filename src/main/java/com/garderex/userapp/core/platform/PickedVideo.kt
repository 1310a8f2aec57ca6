/*
 * Carries a picked video's bytes and MIME type, with an optional duration and preview image.
 */
package com.garderex.userapp.core.platform

data class PickedVideo(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
    val durationMillis: Long? = null,
    val thumbnail: PickedImage? = null,
)
