/*
 * Holds a picked image's raw bytes together with its file name and MIME type.
 */
package com.garderex.userapp.core.platform

data class PickedImage(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
)
