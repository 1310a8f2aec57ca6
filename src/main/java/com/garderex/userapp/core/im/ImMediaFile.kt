/*
 * Bundles a media payload's raw bytes with its name, MIME type and duration, which defaults to
 * zero.
 */
package com.garderex.userapp.core.im

data class ImMediaFile(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
    val durationSeconds: Int = 0
)
