/*
 * Handles identity verification: uploadIdCard turns one card side's bytes into a String, recognize
 * reads the front and back strings, and submit sends them with a real name and ID number for a
 * user. getLatest may succeed with null.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.IdentityOcrResult
import com.garderex.userapp.domain.model.IdentityVerificationRecord

interface IdentityVerificationRepository {
    suspend fun getLatest(uid: Long): ApiResult<IdentityVerificationRecord?>

    suspend fun recognize(
        frontUrl: String,
        backUrl: String,
    ): ApiResult<IdentityOcrResult>

    suspend fun uploadIdCard(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        front: Boolean,
    ): ApiResult<String>

    suspend fun submit(
        uid: Long,
        frontUrl: String,
        backUrl: String,
        realName: String,
        idCard: String,
    ): ApiResult<Unit?>
}
