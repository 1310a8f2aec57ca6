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
