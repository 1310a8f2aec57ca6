/*
 * Turns identity-verification API calls into domain results on the IO dispatcher: it reads the
 * latest record, uploads ID-card photos, runs recognition on the uploaded URLs and submits the
 * final data. Every call goes through safeApiCall, and the private map helper changes only
 * successful payloads while keeping failures.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.IdentityVerificationApi
import com.garderex.userapp.data.remote.api.UploadApi
import com.garderex.userapp.data.remote.dto.IdentityVerificationSubmitDto
import com.garderex.userapp.domain.model.IdentityOcrResult
import com.garderex.userapp.domain.model.IdentityVerificationRecord
import com.garderex.userapp.domain.repository.IdentityVerificationRepository
import kotlinx.coroutines.withContext

class IdentityVerificationRepositoryImpl(
    private val api: IdentityVerificationApi,
    private val uploadApi: UploadApi,
    private val dispatchers: DispatcherProvider,
) : IdentityVerificationRepository {

    override suspend fun getLatest(uid: Long): ApiResult<IdentityVerificationRecord?> = withContext(dispatchers.io) {
        // Only the first list entry is used, and an empty list gives Success(null). A missing id
        // or status becomes 0, and missing strings become empty.
        map(safeApiCall { api.records(uid) }) { data ->
            data.list.firstOrNull()?.let {
                IdentityVerificationRecord(
                    id = it.id ?: 0L,
                    realName = it.realName.orEmpty(),
                    cardId = it.cardId.orEmpty(),
                    idCardFront = it.idCardFront.orEmpty(),
                    idCardBack = it.idCardBack.orEmpty(),
                    status = it.status ?: 0,
                    approveMessage = it.approveMsg.orEmpty(),
                )
            }
        }
    }

    override suspend fun uploadIdCard(bytes: ByteArray, fileName: String, mimeType: String, front: Boolean): ApiResult<String> = withContext(dispatchers.io) {
        // Front photos use category 7 and back photos category 5; success yields just the stored
        // file's url.
        map(safeApiCall { uploadApi.uploadImage(bytes, fileName, mimeType, pid = if (front) 7 else 5, model = "user") }) { data ->
            data.url
        }
    }

    override suspend fun recognize(frontUrl: String, backUrl: String): ApiResult<IdentityOcrResult> = withContext(dispatchers.io) {
        // The recognized ID number is uppercased, so "12ab" comes back as "12AB".
        map(safeApiCall { api.recognize(frontUrl, backUrl) }) { data ->
            IdentityOcrResult(
                name = data.name.orEmpty(),
                idNumber = data.idNo.orEmpty().uppercase(),
            )
        }
    }

    override suspend fun submit(uid: Long, frontUrl: String, backUrl: String, realName: String, idCard: String): ApiResult<Unit> = withContext(dispatchers.io) {
        // The call's own result is returned with no mapping.
        safeApiCall { api.submit(IdentityVerificationSubmitDto(uid, frontUrl, backUrl, realName, idCard)) }
    }

    /**
     * Success payloads are transformed; Error and NetworkError pass through unchanged; any other
     * result becomes an Error with code 500.
     */
    private inline fun <T, R> map(result: ApiResult<T>, transform: (T) -> R): ApiResult<R> = when (result) {
        is ApiResult.Success -> ApiResult.Success(transform(result.data))
        is ApiResult.Error -> result
        is ApiResult.NetworkError -> result
        else -> ApiResult.Error(500, "请求失败")
    }
}
