/*
 * One finished voice recording from AudioRecorder: its bytes, file name, MIME type and length.
 */
package com.garderex.userapp.core.platform

data class RecordedAudio(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
    val durationMillis: Long,
)
