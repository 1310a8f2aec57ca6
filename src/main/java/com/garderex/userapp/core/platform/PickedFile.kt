/*
 * Holds a picked document's raw bytes together with its file name and MIME type.
 */
package com.garderex.userapp.core.platform

data class PickedFile(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
)
