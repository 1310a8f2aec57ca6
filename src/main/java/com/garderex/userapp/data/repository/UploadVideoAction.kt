/*
 * Uploads one video's bytes, name and MIME type through the general file endpoint, returning the
 * response URL.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.api.UploadApi

class UploadVideoAction(
    private val api: UploadApi,
    private val bytes: ByteArray,
    private val fileName: String,
    private val mimeType: String,
) {
    suspend operator fun invoke(): String {
        // Passes the same fixed 5 and "book" as the image upload.
        return api.uploadFile(
            bytes,
            fileName,
            mimeType,
            5,
            "book",
        ).url
    }
}
