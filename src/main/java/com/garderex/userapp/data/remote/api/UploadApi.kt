/*
 * Suspending uploads: each call sends raw bytes plus file name, MIME type, pid and model, and
 * returns an UploadResultDto.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.UploadResultDto

interface UploadApi {
    suspend fun uploadFile(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        pid: Int,
        model: String
    ): UploadResultDto

    /**
     * Same parameters and result type as uploadFile.
     */
    suspend fun uploadImage(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        pid: Int,
        model: String
    ): UploadResultDto
}

/*
 * Declares the two upload calls and the request timeout that the implementation applies to file
 * uploads.
 */

/**
 * 5 × 60 × 1,000 gives 300,000 ms, which is five minutes for the whole request.
 */
const val VIDEO_UPLOAD_REQUEST_TIMEOUT_MILLIS = 5 * 60 * 1_000L
