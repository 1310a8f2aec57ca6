/*
 * Uploads one image's bytes, name and MIME type, returning the URL from the API response.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.data.remote.api.UploadApi

class UploadImageAction(
    private val api: UploadApi,
    private val bytes: ByteArray,
    private val fileName: String,
    private val mimeType: String,
) {
    suspend operator fun invoke(): String {
        // The trailing 5 and "book" are fixed for every call.
        return api.uploadImage(
            bytes,
            fileName,
            mimeType,
            5,
            "book",
        ).url
    }
}
