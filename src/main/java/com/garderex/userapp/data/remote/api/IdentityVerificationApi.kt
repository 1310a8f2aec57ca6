/*
 * Declares identity-verification calls: records lists a user's records by uid, recognize reads
 * front and back images from URLs, and submit sends the final request.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.IdentityOcrResultDto
import com.garderex.userapp.data.remote.dto.IdentityVerificationPageDto
import com.garderex.userapp.data.remote.dto.IdentityVerificationSubmitDto

interface IdentityVerificationApi {
    suspend fun records(uid: Long): IdentityVerificationPageDto
    suspend fun recognize(frontUrl: String, backUrl: String): IdentityOcrResultDto
    suspend fun submit(request: IdentityVerificationSubmitDto)
}
